package com.lorrazo.cclebook;

import android.os.Bundle;

import com.bravedor.cclebook.R;

/**
 * The books of a category (extra "id"), or books like a book (extra "flag_moreIntro" with the
 * book's "id"), in a GridFragment of book cells.
 */
public class BookGridActivity extends NavigationActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GridFragment gridFm = new GridFragment();
		gridFm.setRes(getResources().getDimensionPixelSize(R.dimen.listviewcell_bookgrid_height),
				R.layout.listviewcell_bookgrid);
		// replace also drops a fragment restored from a saved state, which would lack its cell layout
		mFragmentManager.beginTransaction().replace(R.id.layout_content, gridFm).commit();
	}
}
