/*
 * Robolectric tests that open the image dialog over a live MainActivity and check what it shows
 * for images written as PNG files into the cache directory. Each test stores asset records with
 * put and reads them back through AssetHelper. It then opens the dialog either through
 * Utils.openAssetAssociation or through ImageDialogFragment.newInstance(...).show under a tag.
 * shownDialog waits for that tag and returns the fragment's view. Loading is asynchronous, so each
 * test waits until the main image's content description is set, and then expects it to hold the
 * loaded file's URL.
 */
package com.qualadex.android.dialog;

import static com.qualadex.android.QuizTestContent.waitFor;
import static com.qualadex.android.loader.LoaderTestContent.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qualadex.android.AssetHelper;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.activity.MainActivity;
import com.qualadex.android.loader.LoaderTestContent;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.ImageAsset;
import com.qualadex.android.ui.ContentSmartView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The image dialog over the main screen: opened for an image attachment association, and for the
 * images of a flashcard (thumbnails when there are several); a failed load shows the missing-image view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageDialogFragmentTest {

    /**
     * The application context is used for the content resolver, the cache directory and the main
     * looper in every test.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Rebuilt in openMainScreen before each test, so each test shows its dialog on a fresh main
     * screen.
     */
    private MainActivity mMain;

    @Before
    public void openMainScreen() {
        // Android creates the app's providers when the process starts, Robolectric on first use: start
        // Picasso's, which gives Picasso.get() its context.
        mApp.getContentResolver().acquireContentProviderClient(mApp.getPackageName() + ".com.squareup.picasso").close();
        // Runs before the activity is built, so whatever it stores is already present when
        // MainActivity first loads.
        LoaderTestContent.statuses(mApp);
        // setup() drives the activity through create, start and resume, so its fragment manager
        // can show dialogs straight away.
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void imageAttachmentAssociationOpensItsImage() throws IOException {
        // The returned file: URL serves twice: as the attachment's large_content_url and as the
        // value the main image's content description must match.
        String url = png("diagram.png", Color.BLUE);
        put(mApp, AttachmentAsset.class, "{id:50,name:'Bladder diagram',content_content_type:'image/png',large_content_url:'" + url + "'}");
        // get(0) relies on the attachment put just above being the first one loaded.
        AttachmentAsset attachment = AssetHelper.loadAttachments(mApp.getContentResolver()).get(0);

        // For an image/png attachment the test expects this route to show an ImageDialogFragment
        // under the tag image_dialog.
        Utils.openAssetAssociation(mMain, attachment);

        View dialog = shownDialog("image_dialog");
        ImageView mainImage = dialog.findViewById(R.id.main_image);
        // A null content description means the image has not finished loading, so the assertions
        // below must wait for it to become non-null.
        waitFor("the main image", () -> mainImage.getContentDescription() != null);
        assertEquals(url, mainImage.getContentDescription().toString());
        assertNotNull(mainImage.getDrawable());
        // A single attachment gives no thumbnail row.
        assertEquals(0, ((LinearLayout) dialog.findViewById(R.id.thumbnails_parent)).getChildCount());
        assertEquals(View.GONE, dialog.findViewById(R.id.missing_image).getVisibility());

        dialog.findViewById(R.id.btn_close).performClick();
        // The close click dismisses through a fragment transaction, so the looper must run before
        // the tag lookup can come back null.
        shadowOf(mApp.getMainLooper()).idle();
        assertNull(mMain.getSupportFragmentManager().findFragmentByTag("image_dialog"));
    }

    @Test
    public void severalImagesShowTheFirstWithAThumbnailEach() throws IOException {
        String[] urls = {png("first.png", Color.RED), png("second.png", Color.GREEN), png("third.png", Color.BLUE)};
        for (int i = 0; i < urls.length; i++) {
            // Ids 61, 62 and 63 all carry flashcard_id 101, so loadImages(..., 101) returns all
            // three, as the next assertion checks.
            put(mApp, ImageAsset.class, "{id:" + (61 + i) + ",flashcard_id:101,url:'" + urls[i] + "'}");
        }
        ArrayList<ImageAsset> images = AssetHelper.loadImages(mApp.getContentResolver(), 101);
        assertEquals(3, images.size());

        ImageDialogFragment.newInstance(images, "<p>Bladder anatomy</p>").show(mMain.getSupportFragmentManager(), "images");

        View dialog = shownDialog("images");
        ImageView mainImage = dialog.findViewById(R.id.main_image);
        LinearLayout thumbnails = dialog.findViewById(R.id.thumbnails_parent);
        assertEquals(3, thumbnails.getChildCount());
        // Both the main image and the third thumbnail must have a content description before the
        // URLs are compared.
        waitFor("the images", () -> mainImage.getContentDescription() != null
                && thumbnails.getChildAt(2).getContentDescription() != null);
        assertEquals(urls[0], mainImage.getContentDescription().toString());
        for (int i = 0; i < urls.length; i++) {
            assertEquals(urls[i], thumbnails.getChildAt(i).getContentDescription().toString());
        }
        ContentSmartView content = dialog.findViewById(R.id.content_view);
        assertEquals(View.VISIBLE, content.getVisibility());
        // The HTML passed to newInstance reaches the content view through loadDataWithBaseURL, and
        // the shadow keeps the last call's data.
        assertEquals("<p>Bladder anatomy</p>", shadowOf(content).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void failedLoadShowsTheMissingImageView() {
        // The file is never written, so loading this URL fails.
        String missing = Uri.fromFile(new File(mApp.getCacheDir(), "missing.png")).toString();
        put(mApp, ImageAsset.class, "{id:71,flashcard_id:102,url:'" + missing + "'}");

        // The null content argument is the case in which the content view is expected to be GONE.
        ImageDialogFragment.newInstance(AssetHelper.loadImages(mApp.getContentResolver(), 102), null)
                .show(mMain.getSupportFragmentManager(), "missing");

        View dialog = shownDialog("missing");
        View missingImage = dialog.findViewById(R.id.missing_image);
        waitFor("the missing-image view", () -> missingImage.getVisibility() == View.VISIBLE);
        // After the failed load no URL is set as the main image's description.
        assertNull(((ImageView) dialog.findViewById(R.id.main_image)).getContentDescription());
        assertEquals(View.GONE, dialog.findViewById(R.id.content_view).getVisibility());
    }

    private View shownDialog(String tag) {
        // show() commits its transaction asynchronously, so the fragment is found only after the
        // looper has run.
        waitFor("the dialog", () -> mMain.getSupportFragmentManager().findFragmentByTag(tag) != null);
        ImageDialogFragment fragment = (ImageDialogFragment) mMain.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(fragment.getDialog().isShowing());
        // requireView throws if the fragment's view has not been created, which would fail the
        // test here.
        return fragment.requireView();
    }

    /** A small PNG in the cache directory, as a file: url. */
    private String png(String name, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(mApp.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file).toString();
    }
}
