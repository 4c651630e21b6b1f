package app.findfirst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.SecureRandom;

import org.junit.Test;

public class SignupTest {
    private static final String STATE = "abcdefghijklmnopqrstuvwxyz";

    @Test
    public void codesAreSixDigitsOrTwelveInFours() {
        assertEquals("123456", Signup.code(" 123 456 "));
        assertEquals("AB12-CD34-EF56", Signup.code("ab12cd34-ef56"));
        assertNull(Signup.code("12345"));
        assertNull(Signup.code("AB12-CD34-EF5!"));
        assertNull(Signup.code(null));
    }

    @Test
    public void decidePicksOneAction() {
        assertEquals(Signup.Action.IGNORE, Signup.decide("nope", STATE, STATE, 1, 2, true));
        assertEquals(Signup.Action.CONFIRM, Signup.decide("123456", STATE, STATE, 1, 2, true));
        assertEquals(Signup.Action.SIGN_IN, Signup.decide("123456", STATE, STATE, 1000, 1000 + Signup.STATE_MS, false));
        assertEquals(Signup.Action.FILL, Signup.decide("123456", STATE, STATE, 1000, 1001 + Signup.STATE_MS, false));
        assertEquals(Signup.Action.FILL, Signup.decide("123456", STATE, STATE + "x", 1000, 2000, false));
        assertEquals(Signup.Action.FILL, Signup.decide("123456", STATE, STATE, 2000, 1000, false));
    }

    @Test
    public void statesAndDeviceIds() {
        String state = Signup.newState(new SecureRandom());
        assertEquals(32, state.length());
        assertTrue(Signup.validState(state));
        assertFalse(Signup.validState("short"));
        assertEquals("00ab00ab00ab00ab", Signup.deviceId("00AB00AB00AB00AB"));
        assertNull(Signup.deviceId("0000000000000000"));
        assertNull(Signup.deviceId("abc"));
    }

    @Test
    public void trialWording() {
        assertEquals("Start free 7-day trial", Signup.trialButton(168));
        assertEquals("Start free 36-hour trial", Signup.trialButton(36));
        assertEquals("Start free 24-hour trial", Signup.trialButton(24));
        assertEquals("Start free trial", Signup.trialButton(0));
        assertEquals("", Signup.trialLeft(0, 5));
        assertEquals("Your free trial has ended", Signup.trialLeft(5, 5));
        assertEquals("1 hour left in your free trial", Signup.trialLeft(2 * 3_600_000L - 1, 0));
        assertEquals("1 minute left in your free trial", Signup.trialLeft(1, 0));
        assertEquals("US", Signup.country("USD"));
        assertEquals("CA", Signup.country("EUR"));
    }
}
