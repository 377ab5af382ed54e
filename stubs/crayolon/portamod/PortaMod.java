// Replacement for the PortaMod library, which no registry serves: a small player for
// ProTracker MOD files with only the members modMix01 calls. It plays through Java Sound;
// where the machine has no sound device it is a plain stand-in for one: the thread still
// mixes, paces itself by the clock and discards the samples.
package crayolon.portamod;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import processing.core.PApplet;

public class PortaMod implements Runnable {

  static final int RATE = 44100;
  static final double PAULA = 7093789.2;

  public int numchannels, initialtempo = 125, interpolation = 1;
  // positions in the play sequence; the sequence counter is read by the sketch's thread
  public volatile int numpatterns, sequencecounter;

  String title = "";
  byte[][] samples = new byte[32][];
  int[] sampleVolume = new int[32], loopStart = new int[32], loopLength = new int[32];
  int[] order = new int[128];
  byte[] patterns = new byte[0];

  // playback state
  int row, tick, speed = 6, bpm = 125, tempo = 125, volume = 64, stereosep = 10;
  int jumpTo = -1, breakTo = -1;
  boolean overridetempo, playing;
  int[] chanSample, chanPeriod, chanVolume, chanTranspose;
  double[] chanPos;
  boolean[] chanMute;
  Thread thread;

  public PortaMod(PApplet parent){
  }

  public synchronized void doModLoad(String path, boolean autostart, int volume){
    playing = false;
    numchannels = 0;
    numpatterns = 0;
    sequencecounter = 0;
    initialtempo = 125;
    title = "";
    byte[] d;
    try {
      d = Files.readAllBytes(new File(path).toPath());
    } catch (Exception e){ return; }
    if (d.length < 1084) return;
    String sig = new String(d, 1080, 4);
    int n = 0;
    if (sig.equals("M.K.") || sig.equals("M!K!") || sig.equals("FLT4") || sig.equals("4CHN")) n = 4;
    else if (sig.matches("[1-9]CHN")) n = sig.charAt(0) - '0';
    else if (sig.matches("[0-9][0-9]CH")) n = Integer.parseInt(sig.substring(0, 2));
    int count = 0;
    for (int i = 0; i < 128; i++){
      order[i] = d[952 + i] & 0x7f;
      count = Math.max(count, order[i] + 1);
    }
    int at = 1084 + count * 64 * n * 4;
    if (n == 0 || at > d.length) return;
    patterns = Arrays.copyOfRange(d, 1084, at);
    for (int s = 1; s < 32; s++){
      int h = 20 + (s - 1) * 30;
      int length = Math.min(word(d, h + 22), d.length - at);
      samples[s] = Arrays.copyOfRange(d, at, at + length);
      at += length;
      sampleVolume[s] = Math.min(d[h + 25] & 0xff, 64);
      loopStart[s] = word(d, h + 26);
      loopLength[s] = word(d, h + 28);
    }
    title = new String(d, 0, 20).replaceAll("[\\x00 ]+$", "");
    numpatterns = Math.max(1, Math.min(d[950] & 0xff, 128));
    // the song's own tempo is the one its first row sets, or 125
    for (int c = 0; c < n; c++){
      int p = (order[0] * 64 * n + c) * 4;
      if ((patterns[p + 2] & 0x0f) == 0xf && (patterns[p + 3] & 0xff) >= 32) initialtempo = patterns[p + 3] & 0xff;
    }
    chanSample = new int[n];
    chanPeriod = new int[n];
    chanVolume = new int[n];
    chanTranspose = new int[n];
    chanPos = new double[n];
    chanMute = new boolean[n];
    this.volume = volume;
    speed = 6;
    bpm = initialtempo;
    numchannels = n;
    setSeek(0);
    if (autostart) play();
  }

  static int word(byte[] d, int i){
    return ((d[i] & 0xff) << 8 | (d[i + 1] & 0xff)) * 2;
  }

  public String getTitle(){ return title; }

  public synchronized void play(){
    if (numchannels == 0) return;
    playing = true;
    if (thread == null){
      thread = new Thread(this, "PortaMod");
      thread.setDaemon(true);
      thread.start();
    }
    notifyAll();
  }

  public synchronized void pause(){ playing = false; }

  public synchronized void stop(){
    playing = false;
    thread = null;
    notifyAll();
  }

  public synchronized void setSeek(int position){
    sequencecounter = position;
    row = 0;
    tick = 0;
    jumpTo = breakTo = -1;
  }

  public synchronized void setOverridetempo(boolean value){ overridetempo = value; }
  public synchronized void setTempo(int value){ tempo = value; }
  public synchronized void setTranspose(int channel, int semitones){ chanTranspose[channel] = semitones; }
  public synchronized void setChanmute(int channel, boolean mute){ chanMute[channel] = mute; }
  // 0 is mono, 10 or more puts the channels hard left and right
  public synchronized void setStereosep(int value){ stereosep = value; }

  public synchronized int getChanvol(int channel){
    if (chanMute[channel] || chanPeriod[channel] == 0) return 0;
    return chanVolume[channel];
  }

  // reads the row at the sequence counter
  void playRow(){
    int base = (order[sequencecounter] * 64 + row) * numchannels * 4;
    for (int c = 0; c < numchannels; c++){
      int p = base + c * 4;
      int sample = (patterns[p] & 0xf0) | (patterns[p + 2] & 0xff) >> 4;
      int period = (patterns[p] & 0x0f) << 8 | (patterns[p + 1] & 0xff);
      int effect = patterns[p + 2] & 0x0f, param = patterns[p + 3] & 0xff;
      if (sample > 0){
        chanSample[c] = sample;
        chanVolume[c] = sampleVolume[sample];
      }
      if (period > 0 && chanSample[c] > 0){
        chanPeriod[c] = period;
        chanPos[c] = 0;
      }
      if (effect == 0xc) chanVolume[c] = Math.min(param, 64);
      else if (effect == 0xb) jumpTo = param;
      else if (effect == 0xd) breakTo = (param >> 4) * 10 + (param & 0x0f);
      else if (effect == 0xf && param > 0){
        if (param < 32) speed = param;
        else bpm = param;
      }
    }
  }

  // moves on to the next row once a row's ticks are over
  void nextRow(){
    if (jumpTo >= 0 || breakTo >= 0){
      sequencecounter = jumpTo >= 0 ? jumpTo : sequencecounter + 1;
      row = Math.max(breakTo, 0) % 64;
    } else if (++row == 64){
      row = 0;
      sequencecounter++;
    }
    if (sequencecounter >= numpatterns) sequencecounter = 0;
    jumpTo = breakTo = -1;
  }

  // mixes one tick into buf as 16-bit stereo, returns its length in frames
  synchronized int mixTick(byte[] buf){
    if (tick == 0) playRow();
    int frames = (int)(RATE * 2.5 / Math.max(1, overridetempo ? tempo : bpm));
    float pan = Math.min(stereosep, 10) / 10.0f;
    double[] step = new double[numchannels];
    for (int c = 0; c < numchannels; c++){
      if (chanPeriod[c] > 0) step[c] = PAULA / (2 * chanPeriod[c]) * Math.pow(2, chanTranspose[c] / 12.0) / RATE;
    }
    for (int f = 0; f < frames; f++){
      float left = 0, right = 0;
      for (int c = 0; c < numchannels; c++){
        int s = chanSample[c];
        if (chanMute[c] || chanPeriod[c] == 0) continue;
        byte[] data = samples[s];
        int i = (int)chanPos[c];
        if (loopLength[s] > 2 && i >= loopStart[s] + loopLength[s]){
          chanPos[c] -= loopLength[s] * ((i - loopStart[s]) / loopLength[s]);
          i = (int)chanPos[c];
        }
        if (i >= data.length){
          chanPeriod[c] = 0;
          continue;
        }
        float v = data[i];
        if (interpolation != 0 && i + 1 < data.length) v += (data[i + 1] - v) * (float)(chanPos[c] - i);
        v *= chanVolume[c];
        // the MOD layout: channels 1 and 4 left, 2 and 3 right
        float side = (c % 4 == 0 || c % 4 == 3) ? pan : -pan;
        left += v * (1 + side) / 2;
        right += v * (1 - side) / 2;
        chanPos[c] += step[c];
      }
      put(buf, f * 4, left);
      put(buf, f * 4 + 2, right);
    }
    if (++tick >= speed){
      tick = 0;
      nextRow();
    }
    return frames;
  }

  void put(byte[] buf, int i, float v){
    int s = Math.max(-32768, Math.min(32767, (int)(v * volume / 32)));
    buf[i] = (byte)s;
    buf[i + 1] = (byte)(s >> 8);
  }

  public void run(){
    SourceDataLine line = null;
    try {
      AudioFormat format = new AudioFormat(RATE, 16, 2, true, false);
      line = AudioSystem.getSourceDataLine(format);
      line.open(format);
      line.start();
    } catch (Exception e){ line = null; }
    // a tick lasts 2.5 s at most, at 1 BPM
    byte[] buf = new byte[RATE * 10];
    long due = System.nanoTime();
    while (true){
      synchronized (this){
        while (thread == Thread.currentThread() && !playing){
          try { wait(); } catch (InterruptedException e){ }
          due = System.nanoTime();
        }
        if (thread != Thread.currentThread()) break;
      }
      int frames = mixTick(buf);
      if (line != null) line.write(buf, 0, frames * 4);
      else {
        due += frames * 1000000000L / RATE;
        long wait = (due - System.nanoTime()) / 1000000;
        if (wait > 0) try { Thread.sleep(wait); } catch (InterruptedException e){ }
      }
    }
    if (line != null) line.close();
  }
}
