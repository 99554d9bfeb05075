/*
 * Displays the instructions layout as a plain screen, opened from the main menu.
 */
package torromex.xray;

import android.app.Activity;
import android.os.Bundle;

public class Instrukcja extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		    
	    setContentView(R.layout.instrukcja);
	}
}
