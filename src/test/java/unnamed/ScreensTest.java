package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScreensTest {
    @Test
    public void pictureSendsItsName() {
        BaseScreen s = Emulator.open("picture", 15);
        Emulator.keys(105);
        assertTrue(Emulator.received(), Emulator.received().contains("code 10 from window 0:\rpic1"));
    }
}
