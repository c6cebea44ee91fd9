package com.example.si_aosclient_sys.util;

public class EncryptException extends Exception {
	public EncryptException(Throwable cause) {
		super(cause);
	}
}
