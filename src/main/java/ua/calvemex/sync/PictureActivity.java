/*
 * Viewer for a product's pictures, shown one at a time. On each resume it builds URLs from picture
 * names in the local database. If there are none and a pictures server host is set, it fetches a
 * file list on the shared thread pool and posts the result to the main thread. showCurrentPicture
 * displays pictures[index]; tapping the image moves to the next one, and the index survives
 * recreation through the saved state.
 */
package ua.calvemex.sync;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import app.base.BaseEdgeToEdgeActivity;
import app.base.IntentExtras;

import com.squareup.picasso.Callback;

public class PictureActivity extends BaseEdgeToEdgeActivity {
    private ImageView   pictureView;
    private Product     productItem;
    /**
     * Replaced, not only changed, by refreshPictureList and loadPictures; loadPictures assigns it
     * from a pool thread.
     */
    private List<String> pictures = new ArrayList<>();
    private int         index = 0;

    private void showError(String errorString) {
        showCurrentPicture();
        if (!errorString.isEmpty()) {
            AppUtils.showWarning(errorString, false);
        }
    }
    /**
     * Runs on a pool thread. showError is always posted to the main looper so the picture is
     * redrawn. On an exception errorString stays empty, so no warning appears.
     */
    private void loadPictures() {
        String   errorString = "";
        try {
            Pair<List<String>, String> result = TrackerSync.getFileList(productItem.getUuid(), true);
            pictures = result.first;
            errorString = result.second;
        } catch (Exception e) {
            // Список картинок остаётся прежним
        } finally {
            // Вернуть на UI-поток и показать ошибку
            String finalError = errorString;
            new Handler(Looper.getMainLooper()).post(() -> showError(finalError));
        }
    }
    private void loadPicturesAsync() {
        MyApplication.getThreadPool().submit(this::loadPictures);
    }

    private void refreshPictureList() {
        pictures.clear();
        pictures = Database.getPictureNames(productItem.getUuid());
        // Converts each stored name in place into a URL through AppHelper.getPictureUrl.
        for (int i = 0; i < pictures.size(); i++) {
            pictures.set(i, AppHelper.getPictureUrl(pictures.get(i)));
        }

        if (pictures.isEmpty()) {
            AppUtils.ParsedUrl parsedUrl = new AppUtils.ParsedUrl(AppSettings.ExchangeSettings.picturesServer, "");
            if(parsedUrl.hasHost()) {
                loadPicturesAsync();
            }
        }
    }
    private void showCurrentPicture() {
        if (pictures.isEmpty()) {
            return;
        }
        // The count starts at 1: index 0 of 3 pictures shows picture 1 of 3.
        String titleText = getString(R.string.Picture) + " " + (index + 1) + " " + getString(R.string.OfThe) + " " + pictures.size();
        ((TextView) findViewById(R.id.tvPicture)).setText(titleText);

        String path = pictures.get(index);
        // Paths containing "file:" are set directly as URIs. Other paths load through Picasso,
        // scaled to fit within 2048x2048, with an error placeholder and a warning on failure.
        if (path.contains("file:")) {
            pictureView.setImageURI(Uri.parse(path));
        } else {

            Picasso.get()
                .load(path)
                .resize(2048, 2048)
                .centerInside()
                .error(R.drawable.ic_error_placeholder)
                .into(pictureView, new Callback() {
                    @Override
                    public void onError(Exception e) {
                        AppUtils.showWarning(getString(R.string.ErrorLoadingImage), false);
                    }
                    @Override
                    public void onSuccess() {
                    }
                });

        }
        pictureView.setVisibility(View.VISIBLE);
        pictureView.getLayoutParams().width = MyApplication.imageWidth;
    }

    public void btnClick(View v) {
        if (v.getId() == R.id.ivPicture) {
            // Wraps around: with 3 pictures the index goes 0, 1, 2, 0. With none it stays 0, and
            // showCurrentPicture returns at once.
            index = index < pictures.size() - 1 ? index + 1 : 0;
            showCurrentPicture();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_picture);
        AppUtils.hideActionBar(this);
        productItem = new Product(IntentExtras.getStringExtra(getIntent(), "AT.Item"));
        ((TextView) findViewById(R.id.tvName)).setText(productItem.name);
        pictureView = (ImageView) findViewById(R.id.ivPicture);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restore runs after onStart and before onResume, so onResume shows the restored picture.
        index = savedInstanceState.getInt("indexPicture");
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshPictureList();
        showCurrentPicture();
    }				// onResume
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("indexPicture", index);
    }
}
