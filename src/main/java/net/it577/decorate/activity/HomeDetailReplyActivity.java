/*
 * Opens the PictureDetailReplyActivity reply screen for a diary by copying the diary's id extra
 * into the tid extra.
 */
package net.it577.decorate.activity;

import android.os.Bundle;

/**
 * 日记的评论：以日记 id 作为评论的 tid
 */
public class HomeDetailReplyActivity extends PictureDetailReplyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The copy is made before super.onCreate, so the extra is already in place when the parent
		// screen sets up.
		getIntent().putExtra("tid", getIntent().getStringExtra("id"));
		super.onCreate(savedInstanceState);
	}
}
