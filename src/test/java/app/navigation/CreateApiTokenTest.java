package app.navigation;

import static org.junit.Assert.assertEquals;

import com.orhanobut.hawk.Hawk;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Medrics token: MD5 of UTC day-of-month + stored key + month (0-based), Base64, word characters only. */
@RunWith(RobolectricTestRunner.class)
public class CreateApiTokenTest {

    @Test
    public void tokenOfTheStoredKeyAndToday() throws Exception {
        String key = System.getenv("MEDRICS_API_KEY") == null ? "" : System.getenv("MEDRICS_API_KEY");
        Hawk.put("medricsKey", key);
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        byte[] md5 = MessageDigest.getInstance("MD5").digest((today.getDayOfMonth() + key + (today.getMonthValue() - 1)).getBytes(StandardCharsets.UTF_8));
        assertEquals(Base64.getEncoder().encodeToString(md5).replaceAll("\\W", ""), NavigationUtils.createApiToken());
    }
}
