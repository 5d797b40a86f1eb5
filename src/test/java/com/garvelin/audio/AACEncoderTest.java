package com.garvelin.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * A recording goes WAV -> AAC (native encoder) -> M4A (mp4parser), as the upload tasks do it,
 * and the M4A keeps the recording's length. Needs the native libraries on java.library.path.
 */
@RunWith(RobolectricTestRunner.class)
public class AACEncoderTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void wavBecomesM4aOfTheSameDuration() throws Exception {
    // Two seconds of a 440 Hz tone, mono 16-bit 44.1 kHz, behind a 44-byte header.
    File wav = folder.newFile("post.wav");
    DataOutputStream out = new DataOutputStream(new FileOutputStream(wav));
    out.write(new byte[44]);
    for (int i = 0; i < 2 * 44100; i++) {
      short sample = (short) (12000 * Math.sin(2 * Math.PI * 440 * i / 44100));
      out.write(sample & 0xff);
      out.write((sample >> 8) & 0xff);
    }
    out.close();
    String aac = new File(folder.getRoot(), "post.aac").getPath();
    String m4a = new File(folder.getRoot(), "post.m4a").getPath();

    assertTrue(AACEncoder.isCompatible());
    new AACEncoder().convert(wav.getPath(), aac);
    AACToM4A.convert(aac, m4a);

    FileInputStream in = new FileInputStream(m4a);
    MovieHeaderBox header = new IsoFile(in.getChannel()).getMovieBox().getMovieHeaderBox();
    double seconds = (double) header.getDuration() / header.getTimescale();
    in.close();
    // The encoder adds one priming frame and pads the last one: at most about 50 ms more.
    assertEquals(2.0, seconds, 0.05);
  }
}
