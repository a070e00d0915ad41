/*
 * Checks user credentials against salted PBKDF2 hashes and serves login, add-user and
 * password-change request events. Each handler builds a reply stamped with the inbox and uid given
 * to init and publishes it on nodeInfoChannel, so init must run before any event is processed.
 * ActiveMqConnector calls init with its inbox as both inbox and uid. New and changed passwords go
 * through hash, and login goes through isValidUser and matches. A non-admin user is also tied to
 * the node whose IdGenerator system id equals their stored serverId.
 */
package com.belremex.server;

import com.belremex.common.event.IRemoteEventManager;
import com.belremex.common.event.system.AddUserRequestEvent;
import com.belremex.common.event.system.AddUserRequestEventReply;
import com.belremex.common.event.system.LoginRequestEvent;
import com.belremex.common.event.system.LoginRequestEventReply;
import com.belremex.common.event.system.PasswordChangeRequestEvent;
import com.belremex.common.event.system.PasswordChangeRequestEventReply;
import com.belremex.common.util.IdGenerator;
import com.belremex.server.persistence.Login;
import com.belremex.server.persistence.PersistenceManager;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class LoginManager {

	private static final Logger log = LoggerFactory.getLogger(LoginManager.class);
	
	/**
	 * These fields stay null until init runs, and every reply is built from them.
	 */
	private String inbox;
	private String uid;
	private String nodeInfoChannel;
	
	@Autowired
	PersistenceManager persistenceManager;

	LoginManager() {
	}
	
	/**
	 * Returns the verdict of isValidUser. Exceptions from the lookup are logged and rethrown, so
	 * false means only a wrong password or a non-admin user on another node.
	 */
	public boolean login(String userId, String password) throws Exception {
		
		boolean result =  false;
		
		try {
			if(isValidUser(userId, password)) {
				log.debug("Login successful.");
				result =  true;
			} else {
				log.error("Invalid user=" + userId);
				result = false;
			}
		}
		catch(Exception e) {
			log.error(e.getMessage(),e);
			result = false;
			throw e;
	 	}

		return result;
	}
	
	private boolean isValidUser(String userId, String password) throws Exception {
		
		boolean isValidUser = false;
		String dbPassword;
		try {

			// The admin flag and serverId are read before the password check but are only
			// consulted after the password matches.
			Login loginDetails = persistenceManager.getClientPassword(userId);
			dbPassword = loginDetails.getPassword();
			Boolean isAdmin = loginDetails.isAdmin();
			String serverId = loginDetails.getServerId();
			
			if(matches(password, dbPassword)) {
				if(isAdmin) {
					isValidUser = true;
					log.info("User is Admin. Validation successful for user:" + userId);
					
				} else {
					// A non-admin user may log in only on the node whose system id, which
					// ActiveMqConnector sets to its inbox, equals the stored serverId.
					if(serverId.equals(IdGenerator.getInstance().getSystemId())) {
						isValidUser =  true;
						log.info("Validation successful for user:" + userId);
						
					} else {
						isValidUser = false;
						log.info("Validation unsuccessful for user:" + userId);
						
					}
				}
			} else {
				log.info("Password does not match for user:" + userId);
			}
			
		} catch (Exception e) 
		{
			isValidUser = false;
			log.info("Validation failed for user:" + userId);
			log.error(e.getMessage(), e);
			throw e;
		}
		
		return isValidUser;
	}

	public void init(String inbox, String uid, String nodeInfoChannel) throws Exception {
		this.inbox = inbox;
		this.uid = uid;
		this.nodeInfoChannel = nodeInfoChannel;
	}

	public void uninit() {
	}
	
	public void processLoginRequestEvent(IRemoteEventManager eventManager, LoginRequestEvent event)
			throws Exception {
		LoginRequestEventReply reply = new LoginRequestEventReply(null, null, true, true, inbox, uid);
		
		boolean result = false;
		String userId = null;
		String password = null;
		boolean admin = false;
		boolean passwordExpired=false;
			
				
		try {
			userId = event.getUserId();
			password = event.getPassword();
				
			log.info("Received login information for user: " + userId);
			    
			result = login(userId, password);
			// The admin flag and password expiry are looked up even when login returns false, so
			// the reply carries them whatever the result.
			admin = isAdmin(userId);
			passwordExpired=isPasswordExpierd(userId);
			log.info("passwordExpired=" + passwordExpired + " admin=" + admin);
				
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
			result = false;
			// Returning here still runs the finally block, so the reply goes out with result false
			// and with whatever admin and expiry values were set before the failure.
			return;
		} finally {
			// the reply is published even when processing failed
			reply.setSender(uid);
			reply.setLoginSuccessfull(result);
			reply.setAdmin(admin);
			reply.setPasswordExpired(passwordExpired);

			eventManager.publishRemoteEvent(nodeInfoChannel, reply);
			log.info("published event=" + reply);
		}
	}

	private boolean isPasswordExpierd(String userId) throws Exception {
		return persistenceManager.isPasswordExpired(userId);
	}
	
	public void processAddUserRequestEvent(IRemoteEventManager eventManager, AddUserRequestEvent event) throws Exception {
		
		AddUserRequestEventReply reply = new AddUserRequestEventReply(null, null, true, true, inbox, uid);
		
		boolean result = false;
		String userId = null;
		String password = null;
		boolean admin = false;
		String msg = "";
		
		try {
			userId = event.getUserId();
			password = event.getPassword();
			admin = event.isAdmin();
			
			log.info("Received add user request for user: " + userId);
			// An existing user is rejected first. An empty id is checked only after the existence
			// lookup.
			if (!(isExistingUser(userId))) {
					if (!userId.isEmpty()) {
						addNewUser(userId, password, admin);
						result = true;
						msg += "User Added successfully";
					} else {
						msg += "User Id cannot be empty";
						log.info("User not Added. User id is empty.");
					}
			} else {
				log.info("User " + userId + " already exists.");
				msg += "User not Added. User " + userId + " Already exists.";
			}
				
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// The finally block still publishes the reply, with result false and msg possibly
			// empty.
			return;
		} finally {
			reply.setSender(uid);
			// The same result fills both the login flag and the add-request flag.
			reply.setLoginSuccessfull(result);
			reply.setAdmin(admin);
			reply.setAddRequestSuccessfull(result);
			reply.setMessage(msg);
			
			eventManager.publishRemoteEvent(nodeInfoChannel, reply);
		}
	}

	private boolean isExistingUser(String userId) throws Exception {
		return persistenceManager.isUserExists(userId);
	}

	private void addNewUser(String userId, String password, boolean admin)
			throws Exception {
		// Only the salted hash reaches persistence, not the plain password.
		persistenceManager.addUser(userId, hash(password), admin);
	}

	/** The stored form of a password: "salt:hash", both Base64, the hash PBKDF2WithHmacSHA256 of a new random salt. */
	private static String hash(String password) throws Exception {
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		return hash(password, salt);
	}

	private static String hash(String password, byte[] salt) throws Exception {
		// Uses 600000 iterations and a 256-bit key. The stored string does not record either
		// value, so changing them makes matches fail for every existing hash.
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 600000, 256);
		byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(hash);
	}

	private static boolean matches(String password, String stored) throws Exception {
		// The salt is the Base64 text before the colon. Rehashing the password with it rebuilds
		// the full "salt:hash" string. MessageDigest.isEqual then compares that string with the
		// stored one in time that does not depend on where they differ.
		byte[] salt = Base64.getDecoder().decode(stored.split(":")[0]);
		return MessageDigest.isEqual(stored.getBytes(), hash(password, salt).getBytes());
	}

	private boolean isAdmin(String userId) throws Exception {
		return persistenceManager.isAdminUser(userId);
	}
	
	public void processPasswordChangeRequestEvent(IRemoteEventManager eventManager, PasswordChangeRequestEvent event) throws Exception {
		
		PasswordChangeRequestEventReply reply = new PasswordChangeRequestEventReply(null, null, true, true, inbox, uid);
		
		String userId = null;
		String password = null;
		String msg = "";
		boolean result = false;
				
		try {
			userId = event.getUserId();
			password = event.getPassword();
				
			log.info("Received password change request for user: " + userId);
			// Only existence is checked, and the old password is not required.
			if (isExistingUser(userId)) {
				changePassword(userId, password);
				result = true;
				msg += "Password changed successfully";
				log.info("Password changed successfully user: " + userId);
			} else {
				log.info("User " + userId + " does not exist.");
				msg += "Password was not changed. User " + userId + " does not exist.";
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// The finally block still publishes the reply, with passwordChanged false.
			return;
		} finally {
			reply.setSender(uid);
			reply.setMessage(msg);
			reply.setPasswordChanged(result);
			
			eventManager.publishRemoteEvent(nodeInfoChannel, reply);
			log.info("Publish password change reply for user: " + userId);
		}
	}


	private void changePassword(String userId, String password)
			throws Exception {
		// Each change draws a new random salt, so the stored string differs even when the password
		// is reused.
		persistenceManager.changePassword(userId, hash(password));
	}  
}
