package com.garvelin.audio;

import com.garvelin.interfaces.ProgressListener;
import com.garvelin.utils.FileUtils;
import com.garvelin.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This is a simple bridge out to the native AAC encoder function,
 * while providing some fixed defaults that we'd like to use, and
 * a single 'convert' operation that does the whole thing, given
 * the input WAV file and the output AAC stream.
 * <p/>
 * The 'convert' operation is hardcoded to mono 128kbit/s, 44.1kHz,
 * 16 bits per sample.
 */
public class AACEncoder {
  /**
   * Bridge to the native AAC encoder. Every public entry point checks that the library loaded, so
   * a device without it gets IncompatibleLibraryException rather than UnsatisfiedLinkError.
   */
  private static final String LIBRARY_NAME = "aac-encoder";
  /**
   * Set only by the static block below, and true only after the library loaded.
   */
  private static boolean compatible = false;
  
  static {
    try {
      // Runs once, when the class loads. The link error is caught so the class stays usable and
      // isCompatible() can report the failure.
      System.loadLibrary( LIBRARY_NAME );
      compatible = true;
    } catch ( UnsatisfiedLinkError e ) {
      Logger.e( LIBRARY_NAME, "Link error received loading library '" + LIBRARY_NAME + " ': " + e.getMessage() );
      final String arch = System.getProperty( "os.arch" );
      if ( arch.startsWith( "arm" ) ) {
        Logger.e( LIBRARY_NAME, "Architecture is " + arch + " so likely problem is that the build failed to build/package the shared library" );
      } else {
        Logger.e( LIBRARY_NAME, "Bubbly supports only the ARM architecture. Your system is " + arch );
      };
      Logger.logException( e );
    }
  }

  public static boolean isCompatible() {
    return compatible;
  }
  
  /**
   * Convert an input WAV file to an output AAC stream.
   * 
   * @param infile The input pathname, presumably pointing
   *               to a CDQ WAV file.
   * @param outfile Name of AAC file to create
   * @throws IncompatibleLibraryException if called and library cannot be loaded
   * @throws IOException if anything goes wrong opening input and output files
   */
  public void convert( final String infile, final String outfile )
      throws IncompatibleLibraryException, IOException {
    // A range of 0 to 1 means this conversion covers the whole progress scale.
    convert( infile, outfile, null, 0, 1 );
  }

  /**
   * Convert an input WAV file to an output AAC stream.
   * 
   * @param infile The input pathname, presumably pointing
   *               to a CDQ WAV file.
   * @param outfile Name of AAC file to create
   * @param progressListener reports on how much is done
   * @throws IncompatibleLibraryException if called and library cannot be loaded
   * @throws IOException if anything goes wrong opening input and output files
   */
  public void convert( final String infile, final String outfile, ProgressListener progressListener)
    throws IncompatibleLibraryException, IOException {
    convert( infile, outfile, progressListener , 0, 1 );
  }

  /**
   * Convert an input WAV file to an output AAC stream.
   *
   * @param infile           The input pathname, presumably pointing
   *                         to a CDQ WAV file.
   * @param outfile          Name of AAC file to create
   * @param progressListener reports on how much is done
   * @param start            Relative progress at which this conversion starts
   * @param end              Relative progress at which this conversion ends
   * @throws IncompatibleLibraryException if called and library cannot be loaded
   * @throws IOException if anything goes wrong opening input and output files
   */
  public void convert( final String infile, final String outfile, ProgressListener progressListener, float start, float end)
    throws IncompatibleLibraryException, IOException {
    Logger.d( this, "AAC Conversion: " + infile + " -> " + outfile );
    // Fails with IncompatibleLibraryException before the input file is opened. The native side is
    // handed the output path here.
    initialize( 128000, 1, 44100, 16, outfile );
    final byte[] buffer = new byte[4096];
    int br;
    // Example with start 0 and end 1: a 1,000,000-byte file reports 0.5 once 500,000 bytes have
    // been read.
    float totalSize = new File(infile).length() / (end - start);
    float totalRead = 0;
    InputStream is = null;
    try {
      is = new FileInputStream( infile );
      is.skip( 44 ); // Trim off RIFF header
      // The skipped header bytes count towards progress, so the ratio is measured against the full
      // file length.
      totalRead += 44;
      while ( -1 != (br = is.read( buffer, 0, buffer.length ) ) ) {
        totalRead += br;
        // A short read is treated as the final chunk. The tail is copied into an array of exactly
        // br bytes because encode takes the whole array, and passing buffer would also encode
        // stale bytes past br.
        if ( 4096 != br ) {
          final byte[] lastBit = new byte[br];
          System.arraycopy( buffer, 0, lastBit, 0, br );
          encode( lastBit );
          break;
        }
        encode( buffer );
        // Progress is reported only after full buffers, never after the final partial chunk.
        if ( progressListener != null )
          progressListener.reportProgress( (totalRead/totalSize) + start);
      };
      Logger.d( this, "AAC Conversion complete" );
    } finally {
      // Closes the AAC stream, whether or not the conversion succeeded.
      uninit();
      if ( is != null )
        FileUtils.closeSafely( is );
    }
  }

  /**
   * Initialize the encoder.
   * @param bitrate in bits (128000 for CDQ)
   * @param channels 1 for Mono, 2 for Stereo
   * @param samplerate 44100 for CDQ
   * @param bitsPerSample 16 for CDQ
   * @param outfile AAC file to create
   * @throws IncompatibleLibraryException if the library cannot be loaded
   */
  public void initialize(final int bitrate,
      final int channels,
      final int samplerate,
      final int bitsPerSample,
      final String outfile)
        throws IncompatibleLibraryException
  {
    if ( !compatible )
      throw new IncompatibleLibraryException( "AAC library cannot be loaded" );
    init( bitrate, channels, samplerate, bitsPerSample, outfile );
  }
  
  /**
   * Cleanup the encoder, closing off AAC stream.
   */
  public void cleanup()
  {
    // Does nothing when the library is missing, so callers can invoke it unconditionally.
    if ( compatible ) 
      uninit();
  }
  
  /**
   * Encode 16-bit PCM samples into the AAC stream.
   * @param inputArray PCM sample bytes
   * @throws IncompatibleLibraryException if the library cannot be loaded
   */
  public void encodeAAC(final byte[] inputArray)
        throws IncompatibleLibraryException
  {
    if ( !compatible )
      throw new IncompatibleLibraryException( "AAC library cannot be loaded" );
    encode( inputArray );
  }

  /**
   * Calling the native methods directly needs the library loaded. convert() calls encode only
   * after initialize() has checked compatible.
   */
  native void encode( byte[] inputArray );

  native void init( int bitrate, int channels, int samplerate, int bitsPerSample, String outfile );

  native void uninit();

}
