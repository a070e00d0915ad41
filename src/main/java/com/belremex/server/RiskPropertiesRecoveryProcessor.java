/*
 * Recovers the stored risk properties by asking the injected persistence manager for them. Any
 * exception from that call is logged and becomes a null result, so callers must check for null
 * rather than catch.
 */
package com.belremex.server;

import com.belremex.common.IRecoveryProcessor;
import com.belremex.server.persistence.PersistenceManager;
import com.belremex.strategy.risk.RiskProperty;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 
 * @Description: This class recovers Risk Properties
 */

public class RiskPropertiesRecoveryProcessor implements
		IRecoveryProcessor<RiskProperty> {
	private static Logger log = LoggerFactory
			.getLogger(RiskPropertiesRecoveryProcessor.class);

	@Autowired
	private PersistenceManager persistenceManager;

	@Override
	public List<RiskProperty> recover() {
		try {
			return persistenceManager.recoverRiskProperties();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}
}
