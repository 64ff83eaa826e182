/*
 * Sends an HTML email through an SMTP host given on each call, to one or more recipients separated
 * by semicolons.
 */
package ve.com.digitel.recarga.saldo.delegator;

import java.io.IOException;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

import ve.com.digitel.bssint.log.BSSIntLogger;

public class EmailDelegator {
	
	private static Logger logger = BSSIntLogger.getBSSIntLogger(EmailDelegator.class);
	

	/**
	 * Returns a new instance on each call; the class holds no instance state.
	 */
	public static EmailDelegator getInstance()
	{		
		return new EmailDelegator();
	}
	
	
	public void doPost(String subject, String body, String mailHost, String to, String from) throws IOException{
		// A missing sender, recipient, subject or body skips sending silently, logging only at
		// debug level. mailHost is not checked here.
		if(from == null || to == null || subject == null || body == null){
			if(logger.isDebugEnabled()){
				
				logger.debug("No se tiene un mensaje para enviar");	
			}
			return;

		}
		
		try
        {
            Properties props = System.getProperties();
            // System.getProperties returns the JVM-wide property set, so this host setting stays
            // in place for later sessions in the same process.
            props.put("mail.smtp.host", mailHost);
            Session session = Session.getInstance(props, null);
            
            Message message = new MimeMessage(session);
            message.setFrom(new InternetAddress(from));
            
            // los destinatarios vienen separados por punto y coma
            String[] split = to.split(";");
            
            // Two addresses joined by one semicolon yield a two-element array. String.split drops
            // trailing empty parts, so a final semicolon adds no recipient.
            InternetAddress[] ia = new InternetAddress[split.length];
            
            for(int i=0;i<split.length;i++)
            {
                 ia[i] = new InternetAddress(split[i]);
            }
            
            message.setRecipients(Message.RecipientType.TO, ia);
            message.setSubject(subject);
            message.setContent(body,"text/html");
            
            Transport.send(message);
            if(logger.isDebugEnabled())
            {
            	logger.debug(new StringBuffer().append("El mensaje para: ").append(to).append(" se env\u00c3\u00ado satisfactoriamente.").toString());
            }
        }catch(Throwable e)
        {
        	// Any Throwable, including address parse and transport errors, is logged and wrapped
        	// in IOException, the only exception this method declares.
        	logger.error("Error ocurrido durante el envio del email", e);
        	throw new IOException("Error ocurrido durante el envio del email", e);
        }
        
	}
	
	
}
