/*
 * Mutable holder of SMTP settings for sending mail: server, port, SSL option, login credentials
 * and recipient address, filled all at once by setEmailInfo or field by field.
 */
package com.prirotro.adpl;

public class EmailInfo
{
	/**
	 * Values for the ssl field; SetSSLOption and setEmailInfo store any int without checking that
	 * it is one of these three.
	 */
	public final static int kSSLOptionOff	= 0;
	public final static int kSSLOptionSSL	= 1;
	public final static int kSSLOptionTLS 	= 2;
	
	/**
	 * String fields start empty rather than null, but the setters store whatever they receive,
	 * null included.
	 */
	private String mailto = "";
	private String password = "";
	private String user_name = "";
	private String smtp_server = "";
	private int smtp_port = 0;
	private int ssl = kSSLOptionOff;
	
	public EmailInfo()
	{
		this.mailto = "";
		this.password = "";
		this.user_name = "";
		this.smtp_server = "";
		this.smtp_port = 0;
		this.ssl = kSSLOptionOff;
	}
	
	/**
	 * Arguments run server, port, ssl, user, pwd, mailto, so mailto comes last though its field is
	 * declared first.
	 */
	public EmailInfo(String server, int port, int ssl, String user, String pwd, String mailto)
	{
		setEmailInfo(server, port, ssl, user, pwd, mailto);
	}
		
	public void setEmailInfo(String server, int port, int ssl, String user, String pwd, String mailto)
	{
		this.smtp_server = server;
		this.smtp_port = port;
		this.ssl = ssl;
		this.user_name = user;
		this.password = pwd;
		this.mailto = mailto;
	}
	
	public String GetSmtpServer()
	{
		return this.smtp_server;
	}
	
	public void SetSmtpServer(String server)
	{
		smtp_server = server;
	}
	
	public int GetSmtpPort()
	{
		return this.smtp_port;
	}
	
	public void SetSmtpPort(int port)
	{
		smtp_port = port;
	}
	
	public int GetSSLOption()
	{
		return this.ssl;
	}
	
	public void SetSSLOption(int opt)
	{
		ssl = opt;
	}
	
	public String GetUserName()
	{
		return this.user_name;
	}
	
	public void SetUserName(String user)
	{
		user_name = user;
	}
	
	public String GetPassword()
	{
		return this.password;
	}
	
	public void SetPassword(String pwd)
	{
		password = pwd;
	}
	
	public String GetEmailTo()
	{
		return this.mailto;
	}
	
	public void SetEmailTo(String emailto)
	{
		mailto = emailto;
	}
}
