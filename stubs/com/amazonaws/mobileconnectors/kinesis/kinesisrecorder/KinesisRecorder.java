/*
 * Stand-in for the AWS Mobile SDK's KinesisRecorder and for the Amazon Kinesis service, neither of
 * which can be had here. Only the members the agent calls. saveRecord keeps each record on disk in
 * the recorder's directory, so that it survives a restart; submitAllRecords delivers every kept
 * record, in order, to the file streams/<streamName> under that directory (one record a line; the
 * file stands in for the stream) and then forgets them. Region and credentials are taken but not
 * used, since nothing is sent over the network.
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class KinesisRecorder {
    public static final String RECORDS_FILE = "records";
    public static final String STREAMS_DIR = "streams";
    /** Recorders of one directory share its files, so all of them take this lock. */
    private static final Object sLock = new Object();
    private final File mDirectory;

    public KinesisRecorder(final File directory, final Regions region, final AWSCredentialsProvider credentialsProvider) {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new AmazonClientException("Cannot use the recorder directory " + directory);
        }
        mDirectory = directory;
    }

    public void saveRecord(final byte[] data, final String streamName) {
        synchronized (sLock) {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    new FileOutputStream(new File(mDirectory, RECORDS_FILE), true)))) {
                out.writeUTF(streamName);
                out.writeInt(data.length);
                out.write(data);
            } catch (final IOException e) {
                throw new AmazonClientException("Failed to save a record", e);
            }
        }
    }

    public void submitAllRecords() {
        synchronized (sLock) {
            final File records = new File(mDirectory, RECORDS_FILE);
            if (!records.exists()) {
                return;
            }
            final File streams = new File(mDirectory, STREAMS_DIR);
            if (!streams.isDirectory() && !streams.mkdirs()) {
                throw new AmazonClientException("Cannot create " + streams);
            }
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(records)))) {
                while (true) {
                    final String streamName;
                    try {
                        streamName = in.readUTF();
                    } catch (final EOFException e) {
                        break;
                    }
                    final byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    try (FileOutputStream out = new FileOutputStream(new File(streams, streamName), true)) {
                        out.write(data);
                        out.write('\n');
                    }
                }
            } catch (final IOException e) {
                throw new AmazonClientException("Failed to deliver the saved records", e);
            }
            if (!records.delete()) {
                throw new AmazonClientException("Failed to forget the delivered records");
            }
        }
    }
}
