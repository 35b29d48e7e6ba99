// Stand-in for appcompat's ActionBarActivity (removed before the served appcompat 28): the deprecated name of AppCompatActivity.
package android.support.v7.app;

public class ActionBarActivity extends AppCompatActivity {
}
