/*
 * Base splash activity: it shows the startup layout and defines three loading hooks that
 * AsyncDataLoader calls in order. beginLoading and finishLoading run on the main thread around
 * doLoading on a worker thread. Subclasses override the hooks, which do nothing here.
 */
package com.lorrazo.cclebook;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bravedor.cclebook.R;

public class StartupBaseActivity extends BaseActivity implements
        StartupDataLoaderInterface {
    protected ImageView mImageView = null;
    protected ProgressBar progressBar = null; //.loading...
    /**
     * Holds the loader most recently started by a subclass.
     */
    protected AsyncDataLoader mDataLoader = null;
    protected int mBackgroundImageId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A launch that only brings an existing task to the front finishes at once without setting
        // the layout, so progressBar stays null.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        } else {
            setContentView(R.layout.activity_startup);
            progressBar = (ProgressBar) findViewById(R.id.progressBar);
        }
    }

    protected class AsyncDataLoader extends AsyncTask<Void, Integer, Long> {

        @Override
        protected void onCancelled() {
            super.onCancelled();

        }

        @Override
        protected Long doInBackground(Void... params) {
            StartupBaseActivity.this.doLoading();//直接执行StartActivity中
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            StartupBaseActivity.this.finishLoading();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            StartupBaseActivity.this.beginLoading();
            super.onPreExecute();
        }
    }

    public void beginLoading() {
    }

    public void doLoading() {
    }

    public void finishLoading() {
    }

}
