package com.mivorio.dev137436.app343892;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {

	@Override
	public final void a(f_2 builder) {
		// Every builder passed in gets PREFER_ARGB_8888 in g, whatever it held before.
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	}
	
}
