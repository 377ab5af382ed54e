/*
 * A Processing sketch that mixes module-music tracks through a small tree of widgets. setup puts
 * the top-level Elements into one list: global settings, a file browser, three Tracks and a
 * tooltip. draw, mousePressed and stop walk that list, and each Element passes the call on to its
 * children with coordinates made relative to its own origin. Buttons, toggles and labels hold
 * Methods looked up by name on their parent and call them by reflection. Tracks reach the shared
 * tempo and browser through the sketch's fields, so globalSettings and browser must exist before
 * any Track loads or changes tempo.
 */
import crayolon.portamod.PortaMod;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;

public class modMix01 extends PApplet {

  /**
   * Sizes the tracks array and bounds every loop over it, including the loops in GlobalSettings.
   */
  int nbTracks = 3;
  Track[] tracks = new Track[nbTracks]; 
  GlobalSettings globalSettings;
  Browser browser;
  Tooltip tooltip;
  ArrayList<Element> elements = new ArrayList<Element>();
  // processing font ProggyClean
  PFont font;




  // SETUP —————————————————————————————————————————————————————————————————————

  public void setup() {
    size(800,400);
    font = createFont("ProggyCleanTT-12.vlw", 10);
    textFont(font);
    globalSettings = new GlobalSettings(this, "global settings", 50, 20, 100, 100);
    elements.add(globalSettings);
    browser = new Browser(this, "browser", 160, 20, 300, 100);
    elements.add(browser);
    for (int i = 0; i < nbTracks; i++){
      // Tracks sit 240 px apart and are 230 px wide, which leaves a 10 px gap; their x values are
      // 50, 290 and 530.
      tracks[i] = new Track(this, "track", 50 + i * 240, 150, 230, 200);
    }
    for (int i = 0; i < nbTracks; i++){
      elements.add(tracks[i]);
    }
    // The tooltip is added last, and list order is draw order, so it paints over the other
    // elements.
    tooltip = new Tooltip(this, "tooltip", 500, 50, 200, 20);
    elements.add(tooltip);
  }

  
  // DRAW —————————————————————————————————————————————————————————————————————
  
  public void draw() {
    background(0);
    // Runs before drawing so the tooltip shows this frame's mouse position.
    tooltip.updateTooltipFrom(elements);
    for (int i = 0; i < elements.size(); i++){
      elements.get(i).draw();
    }
  }

  class Tooltip extends Element {
    String label = "";

    Tooltip(Object parent, String name, float x, float y, float w, float h){
      super(parent, name, x, y, w, h);
    }

    /**
     * The label is cleared on each call, and a later element in list order overrides an earlier
     * one, so the last non-empty tip wins.
     */
    public void updateTooltipFrom(ArrayList<Element> list){
      label = "";
      for (int i = 0; i < list.size(); i++){
        String tip = list.get(i).tooltipCheck(mouseX, mouseY);
        if (tip.length() > 0) label = tip;
      }
    }

    public void draw(){
      stroke(80);
      fill(0);
      rect(x, y, w, h);
      fill(255, 255, 0);
      // The boxed form of text wraps the label inside the tooltip's width and height.
      if (label.length() > 0) text(label, x + 5, y + 2, w, h);
    }
  }

  public void mousePressed() {
    for (int i = 0; i < elements.size(); i++){
      // Passes absolute mouse coordinates; each element subtracts its own offset before passing
      // them to its children.
      elements.get(i).mousePressed(mouseX, mouseY);
    }
  }

  public void stop(){
    // stop running sequencers
    for (int i = 0; i < elements.size(); i++){
      elements.get(i).stop();
    }
    super.stop();
  }

  // generic element
  class Element {
    String name;
    /**
     * x and y are relative to the parent's origin. A zero width or height suppresses the outline.
     */
    float x, y, w, h;
    /**
     * Receiver for reflected calls made by Trigger, Label and Toggle; Track, TimelineManager and
     * Channel cast it to reach their owners.
     */
    Object parent;
    ArrayList<Element> elements = new ArrayList<Element>();
    String tooltip = "";

    Element(Object parent, String name, float x, float y, float w, float h){
      this.parent = parent;
      this.name = name;
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
    }

    Element(Object parent, String name, float x, float y){
      // Controls built this way get a default 8×8 size.
      this(parent, name, x, y, 8, 8);
    }

    public void draw(){
      // Children draw inside this translated frame, and popMatrix restores the caller's frame
      // afterwards.
      pushMatrix();
      translate(x, y);
      if (w > 0 && h > 0){
        noFill();
        stroke(80);
        rect(0, 0, w, h);
      }
      for (int i = 0; i < elements.size(); i++){
        elements.get(i).draw();
      }
      popMatrix();
    }

    public void mousePressed(float mx, float my){
      // Only converts coordinates to local ones; the plain Element does no hit test, so a click
      // reaches every child, which each check for themselves.
      mx -= x;
      my -= y;

      for (int i = 0; i < elements.size(); i++){
        elements.get(i).mousePressed(mx, my);
      }
    }

    /**
     * Returns this element's tip when the mouse is inside, but a child's non-empty tip replaces
     * it. Example: a mouse at (62,41) becomes (12,21) in global settings and then (2,1) in the
     * "tempo up" trigger at (10,20), so "increase tempo" is returned.
     */
    public String tooltipCheck(float mx, float my){
      mx -= x;
      my -= y;
      String result = "";
      if (mouseInside(mx, my)) result = tooltip;
      for (int i = 0; i < elements.size(); i++){
        String childtip = elements.get(i).tooltipCheck(mx, my);
        if (childtip.length() > 0) result = childtip;
      }
      return result;
    }

    public boolean mouseInside(float mx, float my){
      // Both edges are inclusive, so local x from 0 to w counts as inside.
      if (mx < 0 || my < 0 || mx > w || my > h) return false;
      return true;
    }

    /**
     * Children run before this element. For Toggles this re-applies the current state to their
     * parent's method, and for Labels it refreshes the text.
     */
    public void updateMethods(){
      for (int i = 0; i < elements.size(); i++){
        elements.get(i).updateMethods();
      }
      invokeMethod();
    }

    public void invokeMethod(){
      // to be overridden by comprised classes
    }

    public void stop(){
      // overridden by elements that run sequencers
    }
  }

  // global settings
  class GlobalSettings extends Element {

    /**
     * Tempo in BPM. It starts at 100, and each change is pushed to every track.
     */
    int tempo = 100;

    GlobalSettings(Object parent, String name, float x, float y, float w, float h){
      super(parent, name, x, y, w, h);
      try {
        // getMethod finds public methods by name. If one lookup throws, the controls after it in
        // this block are not added.
        elements.add(new Trigger(this, "tempo up", 10, 20, getClass().getMethod("tempoUp"), "increase tempo"));
        elements.add(new Trigger(this, "tempo down", 10, 30, getClass().getMethod("tempoDown"), "decrease tempo"));
        elements.add(new Label(this, "tempo", 25, 35, getClass().getMethod("getTempoFormatted")));
        elements.add(new Trigger(this, "play all", 10, 40, getClass().getMethod("playAll"), "play all tracks"));
      } catch (Exception e) { println(e.toString());
      }
    }

    /**
     * Goes through setTo so each play button's look and tooltip match, and setTo calls
     * Track.play(true).
     */
    public void playAll(){
      for (int i = 0; i < nbTracks; i++){
        tracks[i].playButton.setTo(true);
      }
    }

    public int getTempo(){ return tempo; }
    public String getTempoFormatted(){ return (tempo + "BPM"); }

    public void tempoUp(){
      tempo++;
      for (int i = 0; i < nbTracks; i++){
        // Each track's setTempo also re-runs its channel toggles, so channels linked to speed take
        // a new transpose.
        tracks[i].setTempo(tempo);
      }
    }
    public void tempoDown(){
      tempo--;
      for (int i = 0; i < nbTracks; i++){
        tracks[i].setTempo(tempo);
      }
    }
  }

  // browser
  class Browser extends Element {
    /**
     * Index into fileNames. The next and previous buttons wrap it around.
     */
    int currentSongIndex = 0;
    String[] fileNames;

    Browser(Object parent, String name, float x, float y, float w, float h){
      super(parent, name, x, y, w, h);
      try {
        elements.add(new Trigger(this, "previous song", 10, 20, getClass().getMethod("previousSong"), "previous song"));
        elements.add(new Trigger(this, "next song", 10, 30, getClass().getMethod("nextSong"), "next song"));
        elements.add(new Label(this, "label", 25, 35, getClass().getMethod("getCurrentSongName")));
      } catch (Exception e) { println(e.toString()); }

      // The music folder is read once, so files added later are not seen.
      fileNames = getAllFilesFrom(sketchPath("./music"));
    }

    public String getCurrentSongName(){
      if (fileNames.length == 0) return "";
      // Splits on the platform's path separator and keeps the last part, the file name.
      String[] pathParts = split(fileNames[currentSongIndex], File.separatorChar);
      return pathParts[pathParts.length - 1];
    }

    public String getCurrentUrl(){
      return fileNames[currentSongIndex];
    }

    public void previousSong(){
      // Adding the length before the modulo keeps the result non-negative; with 5 files, index 0
      // becomes (0-1+5)%5 = 4.
      currentSongIndex = (currentSongIndex - 1 + fileNames.length) % fileNames.length;
    }

    public void nextSong(){
      // With 5 files, index 4 wraps to 0.
      currentSongIndex = (currentSongIndex + 1) % fileNames.length;
    }
  }

  public String[] getAllFilesFrom(String path){
    // listFiles returns null when the path is not a readable directory, which then lists no
    // files; its order is not guaranteed.
    File[] files = new File(path).listFiles();
    if (files == null) return new String[0];
    String[] result = new String[files.length];
    for (int i = 0; i < files.length; i++){
      result[i] = files[i].toString();
    }
    return result;
  }

  // tracks
  class Track extends Element {

    /**
     * Each Track owns its own player.
     */
    private PortaMod mymod;
    /**
     * Declared as Element but always holds a Channels, which loadTrack casts back.
     */
    Element channels;
    Toggle playButton;
    boolean validTrack = false;
    String songName = "";
    /**
     * Semitones, clamped to the range -12..12 by the transpose buttons.
     */
    int globalTranspose;

    Track(Object parent, String name, float x, float y, float w, float h){
      super(parent, name, x, y, w, h);
      // The parent is cast to PApplet, so Tracks must be built with the sketch as parent.
      mymod = new PortaMod((PApplet)parent);
      try {
        elements.add(new Trigger(this, "load", 10, 10, getClass().getMethod("load"), "load"));
        elements.add(new Label(this, "song name", 25, 17, getClass().getMethod("getSongName")));
        elements.add(new Label(this, "initial tempo", 10, 32, getClass().getMethod("getFormattedInitialTempo")));
        elements.add(new Trigger(this, "transpose up", 10, 40, getClass().getMethod("transposeUp"), "transpose up"));
        elements.add(new Trigger(this, "transpose down", 10, 50, getClass().getMethod("transposeDown"), "transpose down"));
        elements.add(new Label(this, "transpose", 25, 52, getClass().getMethod("getTranspose")));
        // Kept in a field so loadTrack and playAll can drive it. boolean.class is needed to match
        // play(boolean).
        playButton = new Toggle(this, "play", 30, 60, getClass().getMethod("play", boolean.class), false, "play", "pause");
        elements.add(playButton);
        elements.add(new Trigger(this, "reset playhead", 20, 60, getClass().getMethod("resetPlayhead"), "rewind"));
        elements.add(new TimelineManager(this, "timeline", 10, 75, 110, 20));
        // Has no channel widgets until loadTrack calls setQuantity.
        channels = new Channels(this, "channels", 10, 100);
        elements.add(channels);
      } catch (Exception e) { println(e.toString()); }
    }
    public String getSongName(){ return songName; }
    public String getFormattedInitialTempo(){ return mymod.initialtempo + " BPM"; }
    public int getInitialTempo(){ return mymod.initialtempo; }
    /**
     * Loads whatever the browser currently points at. An empty module title falls back to the file
     * name.
     */
    public void load(){ 
      loadTrack(browser.getCurrentUrl());
      songName = mymod.getTitle(); 
      if (songName.length() == 0) songName = browser.getCurrentSongName();
    }
    public int getTranspose(){
      return globalTranspose;
    }
    public void resetPlayhead(){
      // After seeking, the tempo override and global tempo are applied again.
      mymod.setSeek(0);
      mymod.setOverridetempo(true);
      mymod.setTempo(globalSettings.getTempo());
    }
    public float getPlayheadPosition(){
      // Returns -1 when no patterns are loaded, which Timeline treats as "no cursor". Example:
      // counter 8 of 32 patterns gives 0.25.
      if (mymod.numpatterns == 0) return -1;
      return (float)mymod.sequencecounter / mymod.numpatterns;
    }

    public void play(boolean play){
      if (play) mymod.play();
      else mymod.pause();
    }

    public void transposeUp(){ 
      globalTranspose = constrain(globalTranspose + 1, -12, 12);
      // Re-runs every channel's toggles so unlinked channels pick up the new track-wide transpose.
      channels.updateMethods();
    }
    public void transposeDown(){ 
      globalTranspose = constrain(globalTranspose - 1, -12, 12);
      channels.updateMethods();
    }
    public void channelMute(int i, boolean state){ 
      // A Toggle state of true means audible, so it is inverted for the player's mute flag.
      mymod.setChanmute(i, !state);
    }

    public void loadTrack(String url){
      mymod.doModLoad(url, false, 64);
      // setTo(false) also calls play(false), pausing the freshly loaded module.
      playButton.setTo(false);

      // A positive channel count is treated as a successful load.
      if (mymod.numchannels > 0){
        mymod.interpolation = 0;
        mymod.setOverridetempo(true);
        mymod.setTempo(globalSettings.getTempo());
        mymod.setStereosep(5);
        ((Channels)channels).setQuantity(mymod.numchannels);
        validTrack = true;
      } else {
        print("unable to load " + url);
        ((Channels)channels).setQuantity(0);
        validTrack = false;
      }
      // Applies each new channel's starting toggles: mute toggles start true, which unmutes, and
      // link toggles start false, which sets globalTranspose.
      channels.updateMethods();
    }

    public void setTempo(int value){
      mymod.setTempo(value);
      channels.updateMethods();
    }

    public void transposeLink(int i, boolean state){ 
      if (state){
        // Links pitch to speed by converting the tempo ratio to semitones, 12·log2(ratio).
        // Example: global 100 against initial 125 gives 0.8, so 12·log2(0.8) ≈ -3.86, rounded to
        // -4. The float cast avoids integer division.
        float ratio = (float)globalSettings.tempo / mymod.initialtempo;
        mymod.setTranspose(i, round(12 * log(ratio)/log(2.0f)));
      } else {
        // Unlinked channels follow the track-wide transpose.
        mymod.setTranspose(i, globalTranspose);        
      }
    }

    public void stop(){
      mymod.stop();
    }

    public float getChanVol(int i){
      try {
        // Any exception reads as volume 0, which leaves the meter dark.
        return mymod.getChanvol(i);
      } catch (Exception e){ return 0; }
    }

  }

  // calls a method when clicked
  class Trigger extends Element {

    Method method;

    Trigger(Object parent, String name, float x, float y, Method method){
      super(parent, name, x, y);
      this.method = method;
    }

    Trigger(Object parent, String name, float x, float y, Method method, String tooltip){
      this(parent, name, x, y, method);
      this.tooltip = tooltip;
    }

    public void draw(){
      stroke(255);
      fill(0);
      rect(x, y, w, h);
    }

    public void mousePressed(float mx, float my){
      // Coordinates arrive in the parent's frame, so the trigger's own offset is removed for the
      // hit test.
      if (method != null && mouseInside(mx - x, my - y)) invokeMethod();
    }

    public void invokeMethod(){
      try {
        // Invoked with no arguments, so the bound method must take none.
        method.invoke(parent);
      } catch (Exception e){ println(e.toString()); }
    }
  }
  
  class TimelineManager extends Element {
    
    Timeline timeline;
    
    TimelineManager(Object parent, String name, float x, float y, float w, float h){
      super(parent, name, x, y, w, h);
      timeline = new Timeline(this, "timeline", 5, 5, 100, 10);
      elements.add(timeline);
    }
    
    public void draw(){
      // The cursor is refreshed from the owning Track on every frame before drawing.
      timeline.setCursor(((Track)parent).getPlayheadPosition());
      super.draw();
    }
    
  }
  
  class Timeline extends Element {
    
    float cursor = 0.0f;
    
    Timeline(Object parent, String name, float x, float y, float w, float h){
      super(parent, name, x, y, w, h);
    }
    
    public void draw(){
      stroke(255);
      fill(0);
      rect(x, y, w, h);
      stroke(0, 255, 0);
      // The cursor is drawn only for values from 0 to 1, so -1 hides it. At 0.25 in a 100 px bar
      // it sits 25 px in.
      if (cursor >= 0 && cursor <= 1) line(x + cursor * w, y, x + cursor * w, y + h);
    }
    
    public void setCursor(float value){
      cursor = value;
    }
    
  }

  // display a value
  class Label extends Element {

    Method method;
    String text = "";

    Label(Object parent, String name, float x, float y, Method method){
      super(parent, name, x, y);
      this.method = method;
    }

    public void draw(){
      stroke(255);
      fill(255);
      // Queried on every frame, so the text always shows the current value.
      invokeMethod();
      text(text, x, y);
    }

    public void invokeMethod(){
      if (method != null){
        try {
          // toString lets int getters, such as transpose, display as text.
          text = method.invoke(parent).toString();
        } catch (Exception e){ println(e.toString()); }
      }
    }
  }

  // toggles a boolean
  class Toggle extends Element {

    Method method;
    boolean state;
    /**
     * Index 0 holds the tooltip for the off state and index 1 the one for the on state.
     */
    String[] tooltips = new String[2];

    Toggle(Object parent, String name, float x, float y, Method method, boolean state){
      super(parent, name, x, y);
      this.method = method;
      this.state = state;
    }

    Toggle(Object parent, String name, float x, float y, Method method, boolean state, String tooltip0, String tooltip1){
      this(parent, name, x, y, method, state);
      tooltips[0] = tooltip0;
      tooltips[1] = tooltip1;
      tooltip = state ? tooltips[1] : tooltips[0];
    }

    public void draw(){
      stroke(255);
      if (state) fill(0, 0, 255);
      else fill(0);
      rect(x, y, w, h);
    }

    public void mousePressed(float mx, float my){
      mx -= x;
      my -= y;
      
      if (method != null && mouseInside(mx, my)){
        state = !state;
        // The state is flipped, the matching tooltip is chosen, and the parent's method is called
        // with the new state.
        tooltip = state ? tooltips[1] : tooltips[0];
        invokeMethod();
      }
    }

    public void invokeMethod(){
      try {
        // The boolean state is boxed and passed as the only argument.
        method.invoke(parent, state);
      } catch (Exception e){ println(e.toString()); }
    }

    public void setTo(boolean state){
      // Calls the method even when the state is unchanged, so it also serves to re-apply a state.
      this.state = state;
      tooltip = state ? tooltips[1] : tooltips[0];
      invokeMethod();
    }
  }


  // lights a colour according to a level
  class VuFade extends Element {

    float light = 0;
    
    VuFade(Object parent, String name, float x, float y, float light){
      super(parent, name, x, y);
    }

    public void draw(){
      stroke(255);
      // light sets the green level, and Processing clamps values above 255.
      fill(0, light, 0);
      rect (x, y, w, h);
    }
    
    public void setLight(float light){ this.light = light; }

  }

  // display and content manager for channels
  class Channels extends Element {

    int quantity;

    Channels(Object parent, String name, float x, float y){
      super(parent, name, x, y);
      // Height before any channels exist; setQuantity replaces it.
      this.h = 50;
    }

    public void setQuantity(int quantity){
      this.quantity = quantity;
      int wrap = 16;
      // Columns are 10 px wide, rows are 40 px tall, and 16 channels fit in a row. Example: 20
      // channels give ceil(20/16) = 2 rows, so h = 85 and w = 16·10+10 = 170, and channel index 16
      // sits at (5,45).
      this.h = (5 + 40 * ceil((float)quantity / wrap));
      this.w = min(quantity, wrap) * 10 + 10;
      // A new list drops the previous channel widgets before the new ones are built.
      elements = new ArrayList<Element>();
      for (int i = 0; i < quantity; i++){
        float cx = 5 + (i % wrap) * 10;
        float cy = 5 + floor((float)i / wrap) * 40;  
        elements.add(new Channel(this, "channel", cx, cy, i));
      }
    }
  }

  // a channel
  class Channel extends Element {

    int id;
    VuFade vuFade;

    Channel(Object parent, String name, float x, float y, int id){
      super(parent, name, x, y);
      this.id = id;
      // Zero size means no frame is drawn, but clicks still reach the child toggles.
      this.w = 0;
      this.h = 0;
      try {
        // The mute toggle starts on, which means audible, and the link toggle starts off.
        elements.add(new Toggle(this, "channel mute", 0, 0, getClass().getMethod("channelMute", boolean.class), true, "unmute channel", "mute channel"));
        vuFade = new VuFade(this, "vu meter", 0, 10, 0);
        elements.add(new Toggle(this, "transpose link", 0, 20, getClass().getMethod("transposeLink", boolean.class), false, "link pitch and speed", "unlink pitch and speed"));
        // Added last, so the meter draws after both toggles.
        elements.add(vuFade);
      } catch (Exception e) { println(e.toString()); }
    }

    /**
     * Goes through Channels to the owning Track, passing this channel's index.
     */
    public void channelMute(boolean state){
      ((Track)((Channels)parent).parent).channelMute(id, state);
    }

    public void transposeLink(boolean state){
      ((Track)((Channels)parent).parent).transposeLink(id, state);
    }

    public void draw(){
      // The channel volume is scaled by 4 to set the meter's brightness before drawing.
      vuFade.setLight(4 * ((Track)((Channels)parent).parent).getChanVol(id));
      super.draw();
    }
  }

  // startup
  static public void main(String[] args) {
    // The sketch class name must come first for PApplet.main, with any command-line arguments
    // after it.
    String[] passthrough = {
      "modMix01"	    };

    if (args != null) PApplet.main(concat(passthrough, args));
    else PApplet.main(passthrough);
  }
  
}
