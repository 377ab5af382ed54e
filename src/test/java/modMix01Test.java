/*
 * Tests the sketch end to end through its own event queue and element tree. Before each test it
 * starts a fresh sketch with PApplet.runSketch, and after each test it closes that sketch. Waiting
 * is done by polling the sketch's frame counter, or any condition, for up to 8 seconds. A control
 * is reached by a depth-first search for its name, and its screen point is built by adding up the
 * offsets of its parent elements. Results are read back from labels, from element fields, and,
 * through reflection, from the private player that each track holds.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import processing.core.PApplet;
import processing.event.MouseEvent;

// Runs the sketch in a window (under Xvfb on a machine without a screen) and drives it with
// mouse events, as a user does.
public class modMix01Test {

  /**
   * Replaced on every start, so a test that closes and starts again sees the new sketch here.
   */
  modMix01 sketch;
  /**
   * The first track, which most tests act on.
   */
  modMix01.Track track;

  @Before
  public void start(){ start("modMix01"); }

  /**
   * Options such as --sketch-path come before the sketch name in args, as the empty-folder test
   * passes them.
   */
  void start(String... args){
    sketch = new modMix01();
    PApplet.runSketch(args, sketch);
    // Three drawn frames mean setup has run, so tracks can be read.
    frames(3);
    track = sketch.tracks[0];
  }

  @After
  public void close(){
    // Stop comes first so the players end; stopEndsEveryPlayer checks this step on its own.
    sketch.stop();
    sketch.dispose();
    sketch.frame.dispose();
  }

  // waits until the sketch has drawn n more frames
  void frames(int n){
    // The target counts from the current frame, so n frames are waited for after this call, not
    // since start.
    int end = sketch.frameCount + n;
    assertTrue("sketch hangs", eventually(() -> sketch.frameCount >= end));
  }

  /**
   * Returns false instead of throwing, so each caller chooses its own assertion; the condition is
   * checked every 10 ms.
   */
  boolean eventually(BooleanSupplier condition){
    long end = System.currentTimeMillis() + 8000;
    while (!condition.getAsBoolean()){
      if (System.currentTimeMillis() > end) return false;
      // An interrupt is swallowed and polling goes on until the deadline.
      try { Thread.sleep(10); } catch (InterruptedException e){ }
    }
    return true;
  }

  /**
   * Pre-order search: a parent is matched before its children and earlier children before later
   * ones. It gives null when nothing matches, which makes click fail with a NullPointerException.
   */
  modMix01.Element find(modMix01.Element root, String name){
    if (root.name.equals(name)) return root;
    for (modMix01.Element e : root.elements){
      modMix01.Element found = find(e, name);
      if (found != null) return found;
    }
    return null;
  }

  /**
   * Element coordinates are relative to the parent, so the offsets of each Element ancestor are
   * added, e.g. (10,20) in a channel at (0,100) in a track at (0,200) gives (14,324); the 4 px
   * puts the point just inside the corner.
   */
  void mouse(int action, modMix01.Element e, int times){
    float x = e.x + 4, y = e.y + 4;
    for (Object p = e.parent; p instanceof modMix01.Element; p = ((modMix01.Element)p).parent){
      x += ((modMix01.Element)p).x;
      y += ((modMix01.Element)p).y;
    }
    // All events are queued before the single three-frame wait, so repeated clicks land together;
    // each is a separate event with count 1, not a multi-click.
    for (int i = 0; i < times; i++){
      sketch.postEvent(new MouseEvent(null, 0, action, 0, (int)x, (int)y, PApplet.LEFT, 1));
    }
    frames(3);
  }

  /**
   * A click is a PRESS event alone, with no release posted.
   */
  void click(modMix01.Element root, String name, int times){
    mouse(MouseEvent.PRESS, find(root, name), times);
  }

  void click(modMix01.Element root, String name){ click(root, name, 1); }

  String label(modMix01.Element root, String name){
    // Throws ClassCastException if the named element is not a Label.
    return ((modMix01.Label)find(root, name)).text;
  }

  modMix01.Channel channel(modMix01.Track t, int i){
    return (modMix01.Channel)t.channels.elements.get(i);
  }

  // the track's player, to see what the sketch asked of it
  Object player(modMix01.Track t, String field) throws Exception {
    // The value is boxed, so an int field compares as an Integer; an array field such as
    // chanTranspose is the player's own live array.
    Field f = modMix01.Track.class.getDeclaredField("mymod");
    f.setAccessible(true);
    Object mod = f.get(t);
    Field g = mod.getClass().getDeclaredField(field);
    g.setAccessible(true);
    return g.get(mod);
  }

  // steps the browser to the file and presses the track's load trigger
  void load(modMix01.Track t, String file){
    // Gives up after ten steps and loads whatever file the browser then shows.
    for (int i = 0; i < 10 && !sketch.browser.getCurrentSongName().equals(file); i++){
      click(sketch.browser, "next song");
    }
    click(t, "load");
  }

  void loadAndPlay(){
    load(track, "demo.mod");
    click(track, "play");
    // A playhead past zero is taken as proof that playback began.
    assertTrue(eventually(() -> track.getPlayheadPosition() > 0));
  }

  @Test(timeout = 60000)
  public void startShowsTheWindowAndItsBoxes() throws Exception {
    assertEquals(800, sketch.width);
    assertEquals(400, sketch.height);
    assertEquals(6, sketch.elements.size());
    assertEquals("100BPM", label(sketch.globalSettings, "tempo"));
    for (String name : new String[] { "tempo up", "tempo down", "play all" }) assertNotNull(find(sketch.globalSettings, name));
    assertEquals(sketch.browser.getCurrentSongName(), label(sketch.browser, "label"));
    for (modMix01.Track t : sketch.tracks) assertTrue(sketch.elements.contains(t));
    assertTrue(sketch.elements.contains(sketch.tooltip));
    // without a music folder it still starts, with no file to show
    close();
    // An empty temporary folder serves as the sketch path, so there are no music files.
    start("--sketch-path=" + Files.createTempDirectory("empty"), "modMix01");
    assertEquals("", label(sketch.browser, "label"));
  }

  @Test
  public void browserStepsThroughMusicFolderAndWraps(){
    // Resolved against the working directory; the order of list() is not fixed, so names are
    // compared as a set.
    String[] files = new File("music").list();
    java.util.Set<String> seen = new java.util.HashSet<String>();
    String first = label(sketch.browser, "label");
    for (int i = 0; i < files.length; i++){
      seen.add(label(sketch.browser, "label"));
      click(sketch.browser, "next song");
    }
    assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList(files)), seen);
    // Stepping once per file lands back on the first file, which shows the browser wraps.
    assertEquals(first, label(sketch.browser, "label"));
    click(sketch.browser, "previous song");
    // Going back from the first index wraps to the last one.
    assertEquals(files.length - 1, sketch.browser.currentSongIndex);
  }

  @Test
  public void loadShowsTitleOrFileNameTempoAndChannels(){
    load(track, "demo.mod");
    assertEquals("modMix demo", label(track, "song name"));
    assertEquals("125 BPM", label(track, "initial tempo"));
    assertEquals(4, track.channels.elements.size());
    for (String name : new String[] { "channel mute", "vu meter", "transpose link" }) assertNotNull(find(channel(track, 3), name));
    load(track, "untitled.mod");
    // The expected name falls back to the file name, matching the title-or-file-name rule the test
    // is named for.
    assertEquals("untitled.mod", label(track, "song name"));
    assertEquals("140 BPM", label(track, "initial tempo"));
  }

  @Test
  public void loadRejectsAFileThatIsNotAModule() throws Exception {
    load(track, "demo.mod");
    File text = File.createTempFile("notamod", ".txt");
    Files.write(text.toPath(), "not a module".getBytes());
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Output is captured to check the error message and is restored in finally even if the click
    // fails.
    System.setOut(new PrintStream(printed, true));
    try {
      // Points the browser at the full path of the text file, bypassing the music folder.
      sketch.browser.fileNames = new String[] { text.getPath() };
      sketch.browser.currentSongIndex = 0;
      click(track, "load");
    } finally {
      System.setOut(out);
      text.delete();
    }
    assertTrue(printed.toString().contains("unable to load " + text.getPath()));
    assertEquals(0, track.channels.elements.size());
    // Expects the bare name from getName, not the full path given to the browser.
    assertEquals(text.getName(), label(track, "song name"));
  }

  @Test
  public void playAdvancesAndPauseHolds() throws Exception {
    loadAndPlay();
    // A second press on play pauses.
    click(track, "play");
    assertFalse(track.playButton.state);
    float held = track.getPlayheadPosition();
    Thread.sleep(1500);
    // A delta of 0 means the position must not move at all during the 1.5 s.
    assertEquals(held, track.getPlayheadPosition(), 0);
    click(track, "play");
    assertTrue(eventually(() -> track.getPlayheadPosition() != held));
  }

  @Test
  public void playAllStartsEveryTrack(){
    load(track, "demo.mod");
    click(sketch.globalSettings, "play all");
    for (modMix01.Track t : sketch.tracks) assertTrue(t.playButton.state);
    assertTrue(eventually(() -> track.getPlayheadPosition() > 0));
  }

  @Test
  public void rewindGoesToFirstPositionAtGlobalTempo() throws Exception {
    loadAndPlay();
    // The global tempo starts at 100 BPM, as the first test checks, so two steps down give 98.
    click(sketch.globalSettings, "tempo down", 2);
    click(track, "reset playhead");
    assertEquals(0, track.getPlayheadPosition(), 0.01);
    // A rewind hands the global tempo to the player and turns on its tempo override.
    assertEquals(98, player(track, "tempo"));
    assertEquals(true, player(track, "overridetempo"));
  }

  @Test
  public void tempoReachesEveryTrackAndLinkedChannels() throws Exception {
    load(track, "demo.mod");
    load(sketch.tracks[2], "untitled.mod");
    click(channel(track, 1), "transpose link");
    // Three steps up from 100 give 103, which must reach every track, including the two with
    // nothing loaded.
    click(sketch.globalSettings, "tempo up", 3);
    assertEquals("103BPM", label(sketch.globalSettings, "tempo"));
    for (modMix01.Track t : sketch.tracks) assertEquals(103, player(t, "tempo"));
    // round(12 * log2(103 / 125)) = -3
    assertEquals(-3, ((int[])player(track, "chanTranspose"))[1]);
  }

  @Test
  public void transposeStaysWithinAnOctaveOnUnlinkedChannels() throws Exception {
    load(track, "demo.mod");
    click(channel(track, 0), "transpose link");
    // Thirteen steps up stop at the 12-semitone limit.
    click(track, "transpose up", 13);
    assertEquals("12", label(track, "transpose"));
    int[] transpose = (int[])player(track, "chanTranspose");
    // Channel 0 is linked, so it gets the tempo-derived value below instead of the track's 12.
    assertEquals(12, transpose[3]);
    // round(12 * log2(100 / 125)) = -4
    assertEquals(-4, transpose[0]);
    // Twenty-five steps down from 12 stop at -12; the same live array shows the new values.
    click(track, "transpose down", 25);
    assertEquals("-12", label(track, "transpose"));
    assertEquals(-12, transpose[3]);
  }

  @Test
  public void muteSilencesTheChannel(){
    loadAndPlay();
    modMix01.Channel c = channel(track, 0);
    click(c, "channel mute");
    assertEquals(0, track.getChanVol(0), 0);
    assertTrue(track.getChanVol(2) > 0);
    click(c, "channel mute");
    assertTrue(eventually(() -> track.getChanVol(0) > 0));
  }

  @Test
  public void linkFollowsTempoAndUnlinkReturnsToTrackTranspose() throws Exception {
    load(track, "untitled.mod");
    click(track, "transpose up", 2);
    // Linking replaces the track transpose of 2 with the value derived from untitled.mod's 140
    // BPM.
    click(channel(track, 2), "transpose link");
    // round(12 * log2(100 / 140)) = -6
    assertEquals(-6, ((int[])player(track, "chanTranspose"))[2]);
    click(channel(track, 2), "transpose link");
    assertEquals(2, ((int[])player(track, "chanTranspose"))[2]);
  }

  @Test
  public void vuMeterLightsByChannelVolume(){
    load(track, "demo.mod");
    // The VU light is 0 until playback gives channel 0 a volume.
    assertEquals(0, channel(track, 0).vuFade.light, 0);
    click(track, "play");
    // channel 1 holds its looped square at volume 64
    assertTrue(eventually(() -> channel(track, 0).vuFade.light == 256));
  }

  @Test
  public void tooltipShowsTheControlUnderTheMouse(){
    load(track, "demo.mod");
    mouse(MouseEvent.MOVE, find(track, "load"), 1);
    assertEquals("load", sketch.tooltip.label);
    click(track, "play");
    // The pointer now rests on the play button, whose tooltip has become "pause".
    assertEquals("pause", sketch.tooltip.label);
    mouse(MouseEvent.MOVE, find(channel(track, 0), "channel mute"), 1);
    assertEquals("mute channel", sketch.tooltip.label);
    // Moves the pointer to (5,5), where the test expects no control and so an empty tooltip.
    sketch.postEvent(new MouseEvent(null, 0, MouseEvent.MOVE, 0, 5, 5, PApplet.LEFT, 1));
    frames(3);
    assertEquals("", sketch.tooltip.label);
  }

  @Test
  public void timelineFollowsThePlayhead(){
    modMix01.Timeline timeline = ((modMix01.TimelineManager)find(track, "timeline")).timeline;
    // A negative cursor means nothing has played yet.
    assertTrue(timeline.cursor < 0);
    loadAndPlay();
    assertTrue(eventually(() -> timeline.cursor > 0 && timeline.cursor == track.getPlayheadPosition()));
  }

  @Test
  public void stopEndsEveryPlayer() throws Exception {
    loadAndPlay();
    // Calls stop directly; the @After close calls it a second time.
    sketch.stop();
    // Every track's player thread must be cleared, including the idle ones.
    for (modMix01.Track t : sketch.tracks) assertNull(player(t, "thread"));
    float held = track.getPlayheadPosition();
    Thread.sleep(1500);
    assertEquals(held, track.getPlayheadPosition(), 0);
  }
}
