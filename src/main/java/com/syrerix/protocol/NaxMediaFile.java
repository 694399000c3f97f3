/*
 * Holds one registered download: its target file, its open output stream and a count of bytes
 * received.
 */
package com.syrerix.protocol;

import java.io.File;
import java.io.FileOutputStream;

public class NaxMediaFile {

    public File file;

    public FileOutputStream fos;

    public long fileReceiveLength;
}
