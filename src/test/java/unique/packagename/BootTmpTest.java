package unique.packagename;
import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
@RunWith(RobolectricTestRunner.class)
public class BootTmpTest {
	@Test public void boots() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof VippieApplication);
		assertEquals("Vippie", RuntimeEnvironment.getApplication().getString(com.jalvatra.vippie2.R.string.app_name));
	}
}
