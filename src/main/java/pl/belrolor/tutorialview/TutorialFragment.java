/*
 * Shows one tutorial page: a title, a subtitle, and either a still image or an AnimatedGifView.
 * setFragment stores the content before any view exists, and onCreateView inflates the layout,
 * fills the texts and calls initGif, which shows the gif or the picture according to animated. The
 * animation controls and ChangeText check for created views first, so calls before onCreateView
 * only store state.
 */
package pl.belrolor.tutorialview;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class TutorialFragment extends Fragment {
    String title;
    String subtitle;
    boolean animated;
    boolean animateAtStart = false;
    boolean loaded = false;
    int imageRes;

    /**
     * Unboxes picture and isAnimated, so both must be non-null.
     */
    public void setFragment(String title, String subtitle, Integer picture, Boolean isAnimated) {
        this.title = title;
        this.subtitle = subtitle;
        imageRes = picture;
        animated = isAnimated;
    }

    /**
     * Takes effect only if set before onCreateView, where initGif reads it.
     */
    public void setAnimateAtStart(boolean val) {
        animateAtStart = val;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    void initGif() {
        if(animated) {
            gifView.setRunning(animateAtStart);
            gifView.setRepeat(true);
            // Opens imageRes as a raw resource; the gif view closes the stream after decoding.
            gifView.LoadGif(getContext().getResources().openRawResource(imageRes));
            gifView.setVisibility(View.VISIBLE);
            picture.setVisibility(View.INVISIBLE);
        }
        else {
            picture.setImageResource(imageRes);
            picture.setVisibility(View.VISIBLE);
            gifView.setVisibility((View.INVISIBLE));
        }
    }

    /**
     * Rewinds to the first frame as it resumes; still pages are left alone.
     */
    public void StartAnimate() {
        if(gifView != null) {
            if(animated) {
                gifView.setRunning(true);
                gifView.restartMovieDuration();
            }
        }
    }

    public void StopAnimate() {
        if(gifView != null) {
            if(animated) {
                // Pauses on the current frame without rewinding.
                gifView.setRunning(false);
            }
        }
    }

    public void ResetAnimation() {
        if(gifView != null) {
            if(animated) {
                // Rewinds without changing whether it runs.
                gifView.restartMovieDuration();
            }
        }
    }

    public void ChangeText(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
        // When the views do not exist yet, the stored text is applied later by onCreateView.
        if(TextTitle != null) {
            TextTitle.setText(title);
            TextSubtitle.setText(subtitle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial, null, false);

        TextTitle = (TextView)view.findViewById(R.id.TextTitle);
        TextTitle.setText(title);
        TextSubtitle = (TextView)view.findViewById(R.id.TextSubtitle);
        TextSubtitle.setText(subtitle);
        gifView = (AnimatedGifView)view.findViewById(R.id.gifview);
        picture = (ImageView)view.findViewById(R.id.picture);

        initGif();

        loaded = true;
        return  view;
    }

    TextView TextTitle;
    TextView TextSubtitle;

    private AnimatedGifView gifView;
    private ImageView picture;
}
