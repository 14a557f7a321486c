package ch.nzz.ebalance.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import ch.nzz.ebalance.R;
import ch.nzz.ebalance.helpers.ActionBarManager;
import ch.nzz.ebalance.helpers.OnIconClickListener;

/**
 * Shows the page of the "url" extra (http or file:///android_asset) under a back action bar
 * titled with the "title" extra.
 */
public class WebPageActivity extends Activity implements OnIconClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_page);

		String abTitle = getIntent().getStringExtra("title");
		String abBackText = getString(R.string.ab_txt_back);
		LinearLayout abHolder = (LinearLayout) findViewById(R.id.ab_web_page);
		ActionBarManager abManager = new ActionBarManager(getLayoutInflater(), abHolder);
		abManager.style(R.drawable.ic_action_previous_item, this, abBackText, abTitle);

		WebView webView = (WebView) findViewById(R.id.web_page_view);
		// Links and redirects stay in this view instead of opening the browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onIconClick() {
		onBackPressed();
	}
}
