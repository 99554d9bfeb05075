// Stand-in for the maker's separate feedback library (not part of this project): a text field and
// a Send button that hands the text to an e-mail app.
package torromex.FeedbackLib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class feedback extends Activity {

	public EditText text;
	public Button send;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		text = new EditText(this);
		text.setHint("Your feedback");
		layout.addView(text);
		send = new Button(this);
		send.setText("Send");
		layout.addView(send);
		setContentView(layout);

		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
				intent.putExtra(Intent.EXTRA_TEXT, text.getText().toString());
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
				finish();
			}
		});
	}
}
