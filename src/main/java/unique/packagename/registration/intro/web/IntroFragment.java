/*
 * Base class for one page of a web-based intro. It inflates a layout holding a WebView, a skip
 * area, a go label, a dots image and a progress bar, then fills them in once the activity exists.
 * Subclasses supply two abstract hooks: the page number and the URL. The number picks the go label
 * and the dots image, and the URL is loaded into the WebView. Tapping the skip area asks the
 * hosting IntroActivity for the next page, so the host must be that activity. A chrome client
 * copies load progress into the bar, showing it while loading and hiding it at 100.
 */
package unique.packagename.registration.intro.web;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import unique.packagename.VippieFragment;
import unique.packagename.registration.intro.IntroActivity;

@SuppressLint("ValidFragment")
public abstract class IntroFragment extends VippieFragment {

    private WebView mView;
    private String mUrl;
    private LinearLayout mSkip;
    private TextView mGo;
    private ImageView mDots;
    ProgressBar mProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.intro_web, container, false);
        mGo = (TextView) root.findViewById(R.id.go);
        mView = (WebView) root.findViewById(R.id.view);
        mSkip = (LinearLayout) root.findViewById(R.id.skip);
        mDots = (ImageView) root.findViewById(R.id.dots);
        mProgressBar = (ProgressBar) root.findViewById(R.id.progress);
        return root;
    }

    /**
     * Runs after onCreateView, so every view field is already bound when the setup steps read it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.e("Fragment rate activity created");
        setupBtnListeners();
        setupDots();
        setupView();
        setupProgressBar();
        super.onActivityCreated(savedInstanceState);
    }

    private void setupDots() {
        mDots.setImageResource(getDotsDrawableId());
    }

    private void setupView() {
        mUrl = getPageUrl();
        mView.loadUrl(mUrl);
    }

    private void setupBtnListeners() {
        if(getPageNumber() == 1) {
            mGo.setText(R.string.intro_end);
        } else {
            mGo.setText(R.string.intro_next);
        }

        // The cast throws ClassCastException on a tap if the host is not an IntroActivity.
        mSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((IntroActivity)getActivity()).setNextPage();
            }
        });
    }

    public abstract int getPageNumber();

    public abstract String getPageUrl();

    private int getDotsDrawableId() {
        // Starts from the third-page image, so any number other than 1 or 2 (for example 3) keeps
        // intro_dots3.
        int drawable = R.drawable.intro_dots3;

        switch (getPageNumber()) {
            case 1:
                drawable = R.drawable.intro_dots1;
                break;
            case 2:
                drawable = R.drawable.intro_dots2;
                break;
            default:
                break;
        }

        return drawable;
    }

    private void setupProgressBar() {
        mView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Shows the bar again if a new load starts after it was hidden at 100, for example
                // a progress of 10 after a finished page.
                if (progress < 100 && mProgressBar.getVisibility() == ProgressBar.GONE) {
                    mProgressBar.setVisibility(ProgressBar.VISIBLE);
                }
                mProgressBar.setProgress(progress);
                if (progress == 100) {
                    mProgressBar.setVisibility(ProgressBar.GONE);
                }
            }
        });
    }

}
