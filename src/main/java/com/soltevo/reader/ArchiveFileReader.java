/*
 * Prints each BSON document stored back to back in an archive file to standard output, decoding
 * one at a time until the end of the file.
 */
package com.soltevo.reader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.bson.BasicBSONDecoder;
import org.bson.BsonReader;

public class ArchiveFileReader {
	
	private BsonReader fileReader;
	
	public void readDocument(File archFile){
		BasicBSONDecoder decoder = new BasicBSONDecoder();
		RandomAccessFile _opFile=null;
		try {
			_opFile = new RandomAccessFile(archFile,"r");
			// read the documents one after another up to the end of the file
			InputStream in = new FileInputStream(_opFile.getFD());
			// The input stream shares the descriptor with the RandomAccessFile, so each decoded
			// object advances the file pointer that this test reads.
			while (_opFile.getFilePointer() < _opFile.length()) {
				System.out.println(decoder.readObject(in));
			}
			_opFile.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
