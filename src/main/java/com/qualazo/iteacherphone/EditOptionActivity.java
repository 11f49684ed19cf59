/*
 * Lets the user pick one of four edit operations for a single video and hands that video to the
 * chosen editor screen. The VideoInfo arrives as a Parcelable extra in onCreate and is kept in
 * mVideoInfo. Each button click forwards it under the same "videoInfo" key to a cut, insert,
 * music-merge or dub activity, and then this screen closes itself.
 */
package com.qualazo.iteacherphone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;

import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.videoEditor.DubActivity;
import com.qualazo.iteacherphone.videoEditor.MusicMergeActivity;
import com.qualazo.iteacherphone.videoEditor.VideoCutActivity;
import com.qualazo.iteacherphone.videoEditor.VideoInsertActivity;

public class EditOptionActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageButton mIbVideoCut ;
    private ImageButton mIbVideoInsert;
    private ImageButton mIbMusicMerge;
    private ImageButton mIbDub;

    private VideoInfo mVideoInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_option);

        // The starting intent must carry a Bundle with a VideoInfo under "videoInfo". That object
        // is put unchanged into the Bundle for whichever editor is chosen.
        mVideoInfo = (VideoInfo) getIntent().getExtras().getParcelable("videoInfo");

        initView();
    }

    protected void initView() {
        mIbVideoCut = findViewById(R.id.ib_video_editor_cut);
        mIbVideoInsert = findViewById(R.id.ib_video_editor_video_insert);
        mIbMusicMerge = findViewById(R.id.ib_video_editor_music_merge);
        mIbDub = findViewById(R.id.ib_video_editor_dub);

        // All four buttons share this activity as their listener, so onClick tells them apart by
        // view id.
        mIbVideoCut.setOnClickListener(this);
        mIbVideoInsert.setOnClickListener(this);
        mIbMusicMerge.setOnClickListener(this);
        mIbDub.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_video_editor_cut:
                toCutVideo();
                break;
            case R.id.ib_video_editor_video_insert:
                toInsertVideo();
                break;
            case R.id.ib_video_editor_dub:
                toDubbing();
                break;
            case R.id.ib_video_editor_music_merge:
                toMergeMusic();
                break;
        }

        // Runs after every click, matched or not, so this chooser is finished and going back from
        // an editor does not return here.
        finish();
    }

    /**
     * Each of the four to* methods builds the same one-entry Bundle; only the target activity
     * class differs.
     */
    protected void toCutVideo() {
        Bundle b = new Bundle();
        b.putParcelable("videoInfo", mVideoInfo);
        Intent i = new Intent(this, VideoCutActivity.class);
        i.putExtras(b);
        startActivity(i);
    }

    protected void toInsertVideo() {
        Bundle b = new Bundle();
        b.putParcelable("videoInfo", mVideoInfo);
        Intent i = new Intent(this, VideoInsertActivity.class);
        i.putExtras(b);
        startActivity(i);
    }

    protected void toMergeMusic() {
        Bundle b = new Bundle();
        b.putParcelable("videoInfo", mVideoInfo);
        Intent i = new Intent(this, MusicMergeActivity.class);
        i.putExtras(b);
        startActivity(i);
    }

    protected void toDubbing() {
        Bundle b = new Bundle();
        b.putParcelable("videoInfo", mVideoInfo);
        Intent i = new Intent(this, DubActivity.class);
        i.putExtras(b);
        startActivity(i);
    }

    /**
     * Returning true lets the options menu be shown even though no items are inflated here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }


}
