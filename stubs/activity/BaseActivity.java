// Adapter: androidx.activity.ComponentActivity under an invented readable name.
package activity;

public class BaseActivity extends androidx.activity.ComponentActivity {
}
