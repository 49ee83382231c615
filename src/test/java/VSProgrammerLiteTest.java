/*
 * Exercises a running VSProgrammerLite sketch end to end: each test starts it in its own window,
 * waits for the port prompt, then posts key and mouse events and checks the sketch's fields and
 * the record file. Everything rests on polling: waitFor rechecks a condition every 10 ms and fails
 * the test when its deadline passes, and frames, key, hold and sentSince are built on it. Serial
 * traffic is checked by taking the record file's size as a mark before an action and reading only
 * the bytes appended after that mark.
 */
import static org.junit.Assert.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

// Runs the sketch as its main does, under stubs/with-stand-ins.sh, and drives it through its
// own handlers: number keys, and the mouse held on a button for a few frames.
public class VSProgrammerLiteTest
{
    /**
     * A single digit key picks a port, so this one must sit at index 0 to 9 of sketch.ports, as
     * shieldIndex asserts.
     */
    static final String SHIELD = System.getenv().getOrDefault("VOICE_SHIELD_PORT", "/dev/ttyUSB0");
    /**
     * The tests read this file's growth as the bytes sent to the shield.
     */
    static final String RECORD = System.getenv().getOrDefault("VOICE_SHIELD_RECORD", "/tmp/voice-shield.bin");
    static final String PROMPT = "Press the number key that matches your Arduino's serial Port:";

    VSProgrammerLite sketch;
    List<String> score;

    @Before
    public void start() throws IOException
    {
        // Each score line holds a slot number, then a tab, then the rest of the line; the preview
        // and program tests derive their expectations from it.
        score = Files.readAllLines(Paths.get("data/SoundScore.txt"));
        sketch = new VSProgrammerLite();
        PApplet.runSketch(new String[] { "--bgcolor=#c0c0c0", "VSProgrammerLite" }, sketch);
        // Each test therefore starts in state 3 with the ports listed.
        waitFor(() -> PROMPT.equals(sketch.StatusText), 10000);
    }

    @After
    public void end()
    {
        // The sketch, its surface and its window are all released so the next test's @Before opens
        // a fresh one.
        sketch.stop();
        sketch.dispose();
        sketch.frame.dispose();
    }

    void waitFor(BooleanSupplier done, long millis)
    {
        long until = System.currentTimeMillis() + millis;
        // The condition is tested before the clock, so one that already holds returns at once even
        // with no time left.
        while (!done.getAsBoolean())
        {
            assertTrue("timed out; status: " + sketch.StatusText, System.currentTimeMillis() < until);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    void frames(int count)
    {
        // The target counts from the current frame, so frames(2) at frame 40 waits until
        // frameCount reaches 42, giving the sketch's thread time to handle a posted event and draw
        // its effect.
        int last = sketch.frameCount + count;
        waitFor(() -> sketch.frameCount >= last, 5000);
    }

    void key(char key)
    {
        sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, key, key));
        frames(2);
    }

    void hold(VSProgrammerLite.Button button)
    {
        // Aims at the button's centre: bxpos 100 with wid 60 gives x 130.
        int x = button.bxpos + button.wid / 2, y = button.bypos + button.hig / 2;
        sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), MouseEvent.PRESS, 0, x, y, PApplet.LEFT, 1));
        // Pressing, waiting three frames, then releasing keeps the button down across several
        // draws, so a sketch that reacts while the mouse is down sees the press.
        frames(3);
        sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), MouseEvent.RELEASE, 0, x, y, PApplet.LEFT, 1));
        frames(2);
    }

    int shieldIndex()
    {
        int index = Arrays.asList(sketch.ports).indexOf(SHIELD);
        assertTrue(SHIELD + " not in " + Arrays.toString(sketch.ports), index >= 0 && index <= 9);
        return index;
    }

    void pickShield()
    {
        // An index of 2 becomes the key '2'.
        key((char) ('0' + shieldIndex()));
    }

    long recorded() throws IOException
    {
        return Files.size(Paths.get(RECORD));
    }

    // The bytes the shield has been sent since mark, once there are expected of them.
    byte[] sentSince(long mark, int expected) throws IOException
    {
        // An IOException counts as not yet, so a missing record file just runs into the timeout.
        waitFor(() -> { try { return recorded() - mark >= expected; } catch (IOException e) { return false; } }, 2000);
        byte[] all = Files.readAllBytes(Paths.get(RECORD));
        // The cast limits marks to files under 2 GB.
        return Arrays.copyOfRange(all, (int) mark, all.length);
    }

    @Test
    public void startListsThePortsAndIgnoresKeysOfNoPort()
    {
        assertEquals(3, sketch.state);
        shieldIndex();
        // With three ports this sends '3', a digit that names no port.
        key((char) ('0' + sketch.ports.length));
        key('x');
        assertEquals(3, sketch.state);
        assertFalse(sketch.SerPortFlag);
        assertEquals(PROMPT, sketch.StatusText);
    }

    @Test
    public void numberKeyOpensThatPort()
    {
        pickShield();
        assertEquals(0, sketch.state);
        assertEquals("You are using serial port [" + shieldIndex() + "] : " + SHIELD, sketch.StatusText);
        assertTrue(sketch.port.port.isOpened());
    }

    @Test
    public void portButtonClosesThePortAndListsThemAgain() throws Exception
    {
        pickShield();
        hold(sketch.b3);
        assertEquals(3, sketch.state);
        assertEquals(PROMPT, sketch.StatusText);
        assertFalse(sketch.SerPortFlag);
        assertFalse(sketch.port.port.isOpened());

        // A device plugged in while the ports are listed joins the list and can be picked.
        String plugged = "/dev/ttyUSB9";
        // The device is destroyed in finally, so it never outlives the test even when an assertion
        // fails.
        Process device = new ProcessBuilder("stubs/voice-shield.sh", plugged, "/dev/null").start();
        try
        {
            waitFor(() -> Arrays.asList(sketch.ports).contains(plugged), 5000);
            // Two more frames let the redrawn list settle before its index is read.
            frames(2);
            int index = Arrays.asList(sketch.ports).indexOf(plugged);
            key((char) ('0' + index));
            assertEquals("You are using serial port [" + index + "] : " + plugged, sketch.StatusText);
            assertTrue(sketch.port.port.isOpened());
        }
        finally
        {
            device.destroy();
        }
    }

    @Test
    public void previewShowsEveryTrackInTurn()
    {
        List<String> shown = new ArrayList<>();
        hold(sketch.b1);
        waitFor(() -> {
            String track = sketch.MainTextLineTwo;
            // Keeps each non-empty track once, in order of first appearance, so a repeated score
            // line would be missing from shown.
            if (!track.isEmpty() && !shown.contains(track)) shown.add(track);
            return "Preview Finished".equals(sketch.StatusText);
        }, 20000);
        List<String> expected = new ArrayList<>();
        // The sketch shows the tab as 17 spaces, so the expected text swaps them the same way.
        for (String line : score) expected.add(line.replace("\t", "                 "));
        assertEquals(expected, shown);
    }

    @Test
    public void programSendsEachSlotAroundItsSoundAndNeedsAPort() throws IOException
    {
        pickShield();
        long mark = recorded();
        hold(sketch.b2);
        waitFor(() -> "Finished Recording".equals(sketch.StatusText), 30000);
        byte[] expected = new byte[score.size() * 6];
        for (int i = 0; i < score.size(); i++)
        {
            // Six bytes per slot: slot "5" yields 255, 3, 5, then 255, 1, 0.
            byte[] message = { (byte) 255, 3, (byte) Integer.parseInt(score.get(i).split("\t")[0]), (byte) 255, 1, 0 };
            System.arraycopy(message, 0, expected, i * 6, 6);
        }
        assertArrayEquals(expected, sentSince(mark, expected.length));

        hold(sketch.b3);
        // The mark is taken after closing the port, so only bytes from the second press could
        // count.
        mark = recorded();
        hold(sketch.b2);
        assertEquals("ERROR: OPEN SERIAL PORT FIRST", sketch.StatusText);
        assertEquals(mark, recorded());
    }

    @Test
    public void stopTellsTheShieldToStop() throws IOException
    {
        pickShield();
        long mark = recorded();
        hold(sketch.b4);
        assertEquals("Stopped", sketch.StatusText);
        // Stop acts on every frame that the button is held, so the message may come more than once.
        byte[] sent = sentSince(mark, 3);
        // Every repeat is three whole bytes, so the total must divide by 3.
        assertEquals(0, sent.length % 3);
        for (int i = 0; i < sent.length; i += 3)
            assertArrayEquals(new byte[] { (byte) 255, 1, 0 }, Arrays.copyOfRange(sent, i, i + 3));

        // Stop also silences a track that is playing.
        hold(sketch.b1);
        waitFor(() -> sketch.SongOpenFlag, 2000);
        hold(sketch.b4);
        // Checks every source line of every mixer; the cast requires each of them to be a
        // DataLine.
        for (Mixer.Info mixer : AudioSystem.getMixerInfo())
            for (Line line : AudioSystem.getMixer(mixer).getSourceLines())
                assertFalse(((DataLine) line).isRunning());
    }
}
