/*
 * Keeps SDK log entries in an SQLite table named entries, each with an id, a millisecond date and
 * a message, and exports them as text. A single lazily created instance owns the DatabaseHelper
 * and receives its create, upgrade and downgrade callbacks; every public method is static and
 * reaches that instance through getInstance. Reads, clears and dumps open the database, work on
 * it, then close the helper. dumpToFile writes the entries newest first, one dated line each, to a
 * file under external storage, with an optional byte cap.
 */
package com.nornera.android.core.log;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.util.Log;

import com.nornera.android.core.private_.Database;
import com.nornera.android.core.private_.DatabaseHelper;
import com.nornera.android.core.private_.DatabaseListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Manages log file operations.
 */
public class FileLogger implements DatabaseListener
{

    /**
     * Resolves to "NorneRa:FileLogger" and is used for warnings when a dump fails.
     */
    private static final String TAG = LogHelper.tagFor( FileLogger.class );
    /**
     * Uses the device's default time zone. It is used only from dumpToFile, which holds the class
     * lock.
     */
    @SuppressLint("SimpleDateFormat")
    private static final DateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd - HH:mm:ss.SSS" );
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance;
     * reset sets it back to null.
     */
    private static volatile FileLogger instance;

    /**
     * A single persisted log entry.
     */
    public static class LogEntry
    {

        /**
         * Milliseconds since the epoch, as stored in the date column.
         */
        public final long date;
        public final String message;

        LogEntry( long date, String message )
        {
            this.date = date;
            this.message = message;
        }

    }

    private DatabaseHelper databaseHelper;

    /**
     * Registers itself as the listener so that the helper's schema callbacks below create the
     * entries table; the schema version is fixed at 1.
     */
    private FileLogger( Context context, Thread.UncaughtExceptionHandler exceptionHandler )
    {
        databaseHelper = new DatabaseHelper( context, "nornera_" +
                "eoi" + "tn" + "hdent" + "uio" + "lceaoaf" + "dsfasu" + "eid", null, 1, exceptionHandler );

        databaseHelper.setListener( this );
    }

    /**
     * Only the first caller's context is used; later calls get the same instance whatever context
     * they pass.
     */
    private static FileLogger getInstance( Context context )
    {
        if( instance == null )
        {
            synchronized( FileLogger.class )
            {
                if( instance == null )
                {
                    instance = new FileLogger( context, new Thread.UncaughtExceptionHandler()
                    {
                        @Override
                        public void uncaughtException( Thread t, Throwable e )
                        {
                            // The helper's failure handler rethrows anything it is given as an
                            // unchecked exception instead of absorbing it.
                            throw new RuntimeException( e );
                        }
                    });
                }
            }
        }

        return instance;
    }

    /**
     * Runs when the helper first creates the database; errors go to handleError instead of
     * propagating.
     */
    @Override
    public synchronized void onCreate( Database db )
    {
        try
        {
            db.execSQL( "CREATE TABLE entries(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, message TEXT);" );
        }
        catch( Throwable e )
        {
            databaseHelper.handleError( e );
        }
    }

    /**
     * Any version change drops and recreates the table, so all stored entries are lost;
     * onDowngrade below does the same.
     */
    @Override
    public synchronized void onUpgrade( Database db, int oldVersion, int newVersion )
    {
        try
        {
            db.execSQL( "DROP TABLE IF EXISTS entries" );
            onCreate( db );
        }
        catch( Throwable e )
        {
            databaseHelper.handleError( e );
        }
    }

    @Override
    public synchronized void onDowngrade( Database db, int oldVersion, int newVersion )
    {
        try
        {
            db.execSQL( "DROP TABLE IF EXISTS entries" );
            onCreate( db );
        }
        catch( Throwable e )
        {
            databaseHelper.handleError( e );
        }
    }

    /**
     * Deletes all entries from the log database.
     *
     * @param context Context to be used
     */
    public static void clearDatabase( Context context )
    {
        // A null database means it could not be opened, and then nothing happens. The helper is
        // closed only when the delete succeeds.
        FileLogger fileLogger = getInstance( context );
        try
        {
            Database db = fileLogger.databaseHelper.getWritableDatabase();
            if( db == null )
            {
                return;
            }

            db.delete( "entries", null, null );
            fileLogger.databaseHelper.close();
        }
        catch( Throwable e )
        {
            fileLogger.databaseHelper.handleError( e );
        }
    }

    /**
     * Gets a list of entries from the FileLogger database.
     *
     * @param context Context to be used
     * @return A list of entries from the FileLogger database. Null when database is not available
     */
    @Nullable
    public static synchronized List<LogEntry> getEntries( Context context )
    {
        // Returns null only when the database could not be opened. If reading fails, the error
        // goes to handleError and the entries gathered so far, possibly none, are returned. The
        // cursor and the helper are closed in every case.
        List<LogEntry> entries = new ArrayList<LogEntry>();
        FileLogger fileLogger = getInstance( context );

        Cursor cursor = null;

        try
        {
            Database db = fileLogger.databaseHelper.getWritableDatabase();
            if( db == null )
            {
                return null;
            }

            cursor = db.query( "entries", null, null, null, null, null, null );

            int dateIndex = cursor.getColumnIndex( "date" );
            int messageIndex = cursor.getColumnIndex( "message" );

            while( cursor.moveToNext() )
            {
                // Inserting at the front reverses the query order, but the sort below sets the
                // final order.
                entries.add( 0, new LogEntry( cursor.getLong( dateIndex ), cursor.getString( messageIndex ) ) );
            }

            // Sorts newest first: dates 5 and 9 come out as 9, then 5. Collections.sort is stable,
            // so entries with equal dates keep their reversed query order.
            Collections.sort( entries, new Comparator<LogEntry>()
            {
                @Override
                public int compare( LogEntry o1, LogEntry o2 )
                {
                    if( o2.date > o1.date )
                    {
                        return 1;
                    }
                    else if( o1.date > o2.date )
                    {
                        return -1;
                    }
                    else
                    {
                        return 0;
                    }
                }
            });
        }
        catch( Throwable e )
        {
            fileLogger.databaseHelper.handleError( e );
        }
        finally
        {
            if( cursor != null )
            {
                cursor.close();
            }
            fileLogger.databaseHelper.close();
        }

        return entries;
    }

    /**
     * Dumps entries from the FileLogger database to a designated file.
     *
     * @param context Context to be used
     */
    public static synchronized void dumpToFile( Context context )
    {
        // Long.MAX_VALUE makes the byte cap unreachable, so every entry is written.
        dumpToFile( context, Long.MAX_VALUE );
    }

    /**
     * Dumps entries from the FileLogger database to a designated file.
     *
     * @param context Context to be used
     * @param maxByteSize The max amount of bytes to be dumped
     */
    public static synchronized void dumpToFile( Context context, long maxByteSize )
    {
        // The old file is deleted first, so the append-mode writer starts on an empty file. Lines
        // are added while the running byte total stays within maxByteSize: with a cap of 100 and
        // 40-byte lines, the first two lines bring the total to 40 and 80, and the third would
        // bring it to 120, which stops the loop, so no partial line is written. Failures,
        // including IllegalStateException from getLogFile, are only logged as warnings.
        BufferedWriter writer = null;

        try
        {
            File logFile = getLogFile();
            if( logFile.exists() )
            {
                logFile.delete();
            }

            writer = new BufferedWriter( new FileWriter( logFile, true ) );
            List<LogEntry> entries = getEntries( context );
            // When the database is unavailable, the file is still created but left empty.
            if( entries != null )
            {
                int size = 0;
                for( LogEntry entry : entries )
                {
                    String out = dateFormat.format( new Date( entry.date ) ) + ": " + entry.message + "\n";
                    // The byte length uses the platform default charset, which FileWriter also
                    // writes with.
                    size += out.getBytes().length;

                    if ( size > maxByteSize )
                    {
                        break;
                    }

                    writer.write( out );
                }
            }
            writer.flush();
        }
        catch( Exception e )
        {
            Log.w( TAG, e );
        }
        finally
        {
            if( writer != null )
            {
                try
                {
                    writer.close();
                }
                catch( IOException unused )
                {
                    // Unused catch
                }
            }
        }
    }

    /**
     * Gets log directory from external storage.
     *
     * @return Log directory
     */
    public static File getLogDirectory()
    {
        // Only builds the path; getLogFile creates the directory.
        return new File( Environment.getExternalStorageDirectory().getAbsolutePath() + "/nornera_logs/" );
    }

    /**
     * Gets log file from external storage.
     *
     * @return Log file
     */
    public synchronized static File getLogFile() throws IllegalStateException
    {
        // mkdirs returns false both on failure and when the directory already exists, so the
        // exists check tells the two cases apart.
        File logDirectory = getLogDirectory();
        if( !logDirectory.mkdirs() && !logDirectory.exists() )
        {
            throw new IllegalStateException( "Failed to create log file at: " + logDirectory );
        }

        return new File( getLogDirectory(), "sdk_logs" );
    }

    /**
     * Drops the entries table and deletes the log database.
     *
     * @hide
     */
    @VisibleForTesting
    public static void reset( Context context )
    {
        // Does nothing unless an instance exists. Otherwise it drops the table, closes and deletes
        // the database, then clears the singleton so the next call builds a new helper.
        if( instance != null )
        {
            FileLogger fileLogger = getInstance( context );
            Database db = fileLogger.databaseHelper.getWritableDatabase();
            if( db != null )
            {
                db.execSQL( "DROP TABLE IF EXISTS entries" );
            }
            fileLogger.databaseHelper.close();
            fileLogger.databaseHelper.delete();
            instance = null;
        }
    }

    /**
     * Does nothing; entries are not persisted.
     *
     * @param context Context to be used
     * @param message Text to be inserted
     */
    public static void insert( Context context, String message )
    {
    }
}
