package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DevicesTest {
    @Test
    public void contactListShowsEveryContactAndSendsTheChosenNumber() {
        BaseScreen s = Emulator.open("contacts", 3);
        Emulator.waitFor(() -> s.itemCount == 3);
        assertTrue(Emulator.received(() -> Emulator.keys(105)).endsWith("\rtel:+4930123456"));
    }

    @Test
    public void allContactsAreSentWithThePrefix() {
        assertTrue(Emulator.sentBy("contacts-all").endsWith("\rall:+4930123456,Anna Berg:,Carl Dahl:+4940987654,EveEvans"));
    }

    @Test
    public void locationSendsTheSetPosition() {
        System.setProperty("stub.location", "52.52,13.405,34.5,10,15");
        assertTrue(Emulator.sentBy("location").endsWith("\rhere:52.52,13.405,34.5,10.0,15.0"));
        System.setProperty("stub.location", "fail:no fix");
        String failed = Emulator.sentBy("location");
        assertTrue(failed, failed.startsWith("Received code -117") && failed.contains("no fix"));
    }
}
