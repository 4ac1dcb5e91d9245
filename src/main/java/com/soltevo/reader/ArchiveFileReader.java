package com.soltevo.reader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

import org.bson.BasicBSONDecoder;
import org.bson.BasicBSONEncoder;
import org.bson.BsonReader;

public class ArchiveFileReader {
	
	private BsonReader fileReader;
	
	public void readDocument(File archFile){
		BasicBSONEncoder res = new BasicBSONEncoder();
		BasicBSONDecoder decoder = new BasicBSONDecoder();
		RandomAccessFile _opFile=null;
		String fileName = "";
		try {
			_opFile = new RandomAccessFile(new File(fileName),"r");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

}
