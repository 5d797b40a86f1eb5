package com.garvelin.audio;

import com.garvelin.utils.FileUtils;
import com.garvelin.utils.Logger;
import com.coremedia.iso.IsoFile;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Convert an AAC file into an M4A file.
 */
public class AACToM4A {
  private static final String TAG = "AACToM4A";

  /**
   * Static-only helper; not instantiable.
   */
  private AACToM4A() {}

  /**
   * Convert an AAC file to M4A.
   *
   * @param infile the name of the file to read
   * @param outfile the name of the file to write
   * @throws IOException if reading or writing fails
   */
  public static void convert( String infile, String outfile ) throws IOException {
    Logger.d( TAG, "Converting AAC to M4A: " + infile + " -> " + outfile );
    final FileInputStream input = new FileInputStream( infile );
    final Movie m;
    Track t;
    final IsoFile out;
    try {
      m = new Movie();
      // The input stream is closed as soon as the track is built, whether or not parsing
      // succeeded.
      t = new AACTrackImpl( input );
    } finally {
      FileUtils.closeSafely( input );
    }
    // Reached only if the track was built; otherwise the exception has already propagated.
    m.addTrack( t );
    out = new DefaultMp4Builder().build( m );

    FileOutputStream output = new FileOutputStream( outfile );
    try {
      out.getBox( output.getChannel() );
    } finally {
      // The built box tree holds no channel of its own; only the output stream is closed.
      FileUtils.closeSafely( output );
    }
    Logger.d( TAG, "Completed" );
  }
}
