/*
 * Keeps an in-memory index of instrument reference data, built from contracts and securities
 * recovered through the persistence manager, and answers lookups, searches and risk-property
 * requests against it. init fills two maps that share the same RefData objects: one is keyed by
 * the text "orderSymbol-token" and the other by the integer token; uninit empties both. Loading a
 * contract or security file persists the parsed rows and then rebuilds the maps with uninit
 * followed by init. Position-limit files patch persisted securities and their map entries in
 * place, and bhav files are only persisted. A risk-property update changes one persisted contract
 * or security, then refreshes or drops its map entries to match what init would build. Contracts
 * are also pushed to the contract data provider on load and on each edit; securities are not.
 */
package com.belremex.server;

import com.belremex.common.IPersistenceManager;
import com.belremex.common.IPlugin;
import com.belremex.common.business.ContractDataProvider;
import com.belremex.common.business.RefDataField;
import com.belremex.common.event.system.InstrumentRiskPropertiesReplyEvent;
import com.belremex.common.event.system.InstrumentRiskPropertiesRequestEvent;
import com.belremex.common.event.system.InstrumentRiskPropertiesUpdateReplyEvent;
import com.belremex.common.event.system.InstrumentRiskPropertiesUpdateRequestEvent;
import com.belremex.common.event.system.LoadRefDataReplyEvent;
import com.belremex.common.event.system.LoadRefDataRequestEvent;
import com.belremex.common.event.system.SearchInstrumentReplyEvent;
import com.belremex.common.event.system.SearchInstrumentRequestEvent;
import com.belremex.common.staticdata.BhavFileParser;
import com.belremex.common.staticdata.Bhavcopy;
import com.belremex.common.staticdata.Contract;
import com.belremex.common.staticdata.ContractFileParser;
import com.belremex.common.staticdata.IRefDataManager;
import com.belremex.common.staticdata.RefData;
import com.belremex.common.staticdata.Security;
import com.belremex.common.staticdata.SecurityFileParser;
import com.belremex.common.staticdata.WplFileParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBReferenceDataManager implements IPlugin, IRefDataManager {
	private static final Logger log = LoggerFactory.getLogger(DBReferenceDataManager.class);
	/**
	 * Keyed by orderSymbol + "-" + token, so order symbol ABC with token 101 gives "ABC-101".
	 * Searches iterate this map, so they only find instruments admitted by init or by a later
	 * update.
	 */
	Map<String, RefData> map = new HashMap<String, RefData>();
	/**
	 * Holds the same RefData object as the symbol map for each token, so a field put through
	 * either map is seen through the other. If two indexed instruments with different symbols
	 * share a token, the one stored last wins here while both stay in the symbol map.
	 */
	Map<Integer, RefData> tokenMap = new HashMap<Integer, RefData>();
	private IPersistenceManager persistenceManager;
	private ContractFileParser contractFileParser;
	private SecurityFileParser securityFileParser;
	private WplFileParser wplFileParser;
	private BhavFileParser bhavFileParser;
	/**
	 * Receives every enabled contract at init and each contract edited through a risk-property
	 * update; securities are never passed to it.
	 */
	private ContractDataProvider contractDataProvider;
	
	/**
	 * Only adds entries, so callers clear the maps with uninit first, as the file-loading handler
	 * does; otherwise instruments disabled since the last load would stay visible.
	 */
	public void init() throws Exception {
		log.info("initialising");
		List<Contract> list = persistenceManager.recoverContracts();
		List<Security> securityList = persistenceManager.recoverSecurities();
	
		// Contracts have no per-item try block, so an exception while indexing one aborts init and
		// leaves the maps holding only what was added before it.
		for (Contract contract : list) {
			boolean contractEnabled = contract.isEnabled();
			if(contractEnabled == true)
			{
				updateRefDataFromContract(contract);
			}	
		}

		// Only enabled securities of series EQ are indexed. A security whose credit rating cannot
		// be split and parsed is logged and skipped, and the rest still load.
		for (Security security : securityList) {
			String series = security.getSeries();
			if("EQ".equals(series)){
				try{
					boolean securityEnabled = security.isEnabled();
					if(securityEnabled == true)
					{
						updateRefDataFromSecurity(security);
					}	
				}catch (Exception e) {
					log.error("error while parsing token:" + security.getToken()+", ignoring this token",e);
				}				
			}
		}		
		list = null;
		securityList = null;
	}

	/**
	 * Copies the contract's fields into a fresh RefData and stores it under both keys, replacing
	 * rather than merging any earlier entry for the same symbol or token. It then pushes the
	 * contract to the contract data provider. Price limits are stored exactly as the contract
	 * holds them, with no scaling.
	 */
	private void updateRefDataFromContract(Contract contract) {
		int token = contract.getToken();
		String orderSymbol = contract.getOrderSymbol();
		// Must match the key built in the limit-patching and removal code, or those lookups miss
		// this entry.
		String symbol = orderSymbol + "-" + token;
		String series = contract.getSeries();
		int expiry = contract.getExpiry();		
		String instrumentName = contract.getInstrumentName();
		String strikePrice = contract.getStrikePrice();
		String optionType = contract.getOptionType();
		int lotSize = contract.getMinimumLotSize();
		RefData refData = new RefData();
		refData.put(RefDataField.SYMBOL.value(), symbol);
		refData.put(RefDataField.INSTRUMENT_NAME.value(), contract.getInstrumentName());
		refData.put(RefDataField.TOKEN.value(), token);
		refData.put(RefDataField.ORDER_SYMBOL.value(), orderSymbol);
		refData.put(RefDataField.SERIES.value(), series );
		refData.put(RefDataField.EXPIRY.value(), expiry);
		refData.put(RefDataField.DESC.value(), instrumentName);
		refData.put(RefDataField.STRIKE_PRICE.value(), strikePrice);
		refData.put(RefDataField.OPTION_TYPE.value(), optionType);
		refData.put(RefDataField.LOT_SIZE.value(), lotSize);
		refData.put(RefDataField.MARKET_WIDE_POSITION_LIMIT.value(),contract.getMwpl());
		refData.put(RefDataField.TRADING_MEMBER_POSITION_LIMIT.value(),contract.getTmpl());
		refData.put(RefDataField.MAX_BUY_QTY.value(),contract.getMaxBuyQty());
		refData.put(RefDataField.MAX_SELL_QTY.value(),contract.getMaxSellQty());
		refData.put(RefDataField.LOWER_PRICE_LIMIT.value(),contract.getLowPriceRange());
		refData.put(RefDataField.HIGHER_PRICE_LIMIT.value(),contract.getHighPriceRange());
		refData.put(RefDataField.MARGIN_PERCENT.value(),contract.getMarginPercent());
		refData.put(RefDataField.SYMBOL_BANNED.value(),contract.isSymbolBanned());
		refData.put(RefDataField.OPEN.value(),contract.getOpen());
		refData.put(RefDataField.CLOSE.value(),contract.getClose());
		refData.put(RefDataField.HIGH.value(),contract.getHigh());
		refData.put(RefDataField.LOW.value(),contract.getLow());
		refData.put(RefDataField.TICK_SIZE.value(),contract.getMinimumSpread());
		map.put(symbol, refData);
		tokenMap.put(token, refData);
	    populateContractData(contract);
	}

	private void populateContractData(Contract contract) {
		contractDataProvider.update(contract);
	}

	/**
	 * Reads the daily price range from the credit-rating text, which must have the form
	 * "lower-higher", and stores each bound multiplied by 100. For example, "0.95-1.05" yields
	 * limits of 95 and 105. Unlike contracts, no instrument name, description, expiry, strike
	 * price or option type is set, and the security is not passed to the contract data provider.
	 */
	private void updateRefDataFromSecurity(Security security) {
		int token = security.getToken();
		String orderSymbol = security.getOrderSymbol();
		String symbol = orderSymbol + "-" + token;
		int lotSize = security.getBoardLotQuantity();
		String creditRating = security.getCreditRating();
		// A null rating throws NullPointerException, a rating without "-" throws
		// ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
		// init catches these per security, while the update handler turns them into a failed
		// reply.
		String[] dpr = creditRating.split("-");
		double lowerPriceRange = Double.parseDouble(dpr[0]);
		double higherPriceRange = Double.parseDouble(dpr[1]);
		RefData refData = new RefData();
		refData.put(RefDataField.SYMBOL.value(), symbol);
		refData.put(RefDataField.TOKEN.value(), token);
		refData.put(RefDataField.ORDER_SYMBOL.value(), orderSymbol);
		refData.put(RefDataField.SERIES.value(), security.getSeries());
		refData.put(RefDataField.LOT_SIZE.value(), lotSize);
		refData.put(RefDataField.MARKET_WIDE_POSITION_LIMIT.value(),security.getMwpl());
		refData.put(RefDataField.TRADING_MEMBER_POSITION_LIMIT.value(),security.getTmpl());
		refData.put(RefDataField.MAX_BUY_QTY.value(),security.getMaxBuyQty());
		refData.put(RefDataField.MAX_SELL_QTY.value(),security.getMaxSellQty());
		refData.put(RefDataField.LOWER_PRICE_LIMIT.value(),lowerPriceRange*100);
		refData.put(RefDataField.HIGHER_PRICE_LIMIT.value(),higherPriceRange*100);
		refData.put(RefDataField.MARGIN_PERCENT.value(),security.getMarginPercent());
		refData.put(RefDataField.SYMBOL_BANNED.value(),security.isSymbolBanned());
		refData.put(RefDataField.OPEN.value(),security.getOpen());
		refData.put(RefDataField.CLOSE.value(),security.getClose());
		refData.put(RefDataField.HIGH.value(),security.getHigh());
		refData.put(RefDataField.LOW.value(),security.getLow());
		refData.put(RefDataField.TICK_SIZE.value(),security.getTickSize());
		map.put(symbol, refData);
		tokenMap.put(token, refData);
	}
	
	
	/**
	 * Dispatches on the reference-data type text. Contract and security files are persisted, then
	 * the maps are rebuilt from persistence, so enable flags and the EQ filter apply to the new
	 * rows. Position-limit files update persisted securities and patch map entries without a
	 * rebuild, and bhav files are only persisted. Any exception becomes a reply with status false
	 * and a generic message. An unrecognised type matches no branch and still gets status true.
	 */
	public LoadRefDataReplyEvent processLoadRefDataRequestEvent(LoadRefDataRequestEvent event) throws Exception {
		LoadRefDataReplyEvent reply = new LoadRefDataReplyEvent(null, null);
		try 
		{
			String fileName = event.getFilePath();
			String refDataType = event.getRefDataType();
			if ("Contract File".equals(refDataType)) 
			{
				loadContractsFromFile(fileName);
				// If init throws after uninit has cleared the maps, they stay empty or partial
				// until the next successful load.
				uninit();
				init();
			}
			else if ("Security File".equals(refDataType)) 
			{
				loadSecuritiesFromFile(fileName);
				uninit();
				init();
			}
			else if ("Market Wide Position Limit".equals(refDataType)) 
			{
		
				loadMwplFromFile(fileName);
			}
			else if ("Trading Member Position Limit".equals(refDataType)) 
			{
				loadTmplFromFile(fileName);
			}
			else if ("Bhav Copy File".equals(refDataType)) 
			{
				loadBhavFromFile(fileName);
			}
			reply.setStatus(true);
			reply.setMessage(refDataType +" Loaded Successfully" );
			
		} 
		catch (Exception e) 
		{
			reply.setStatus(false);
			reply.setMessage("File Loading Failed" );
			log.error(e.getMessage(),e);
		}		
		return reply;
	}
	
	/**
	 * Parsed bhav rows only go to persistence; neither map nor the contract data provider sees
	 * them.
	 */
	private void loadBhavFromFile(String fileName) throws Exception {
		List<Bhavcopy> bhavList = bhavFileParser.parseBhavFile(fileName);
		persistenceManager.persistBhav(bhavList);
	}

	/**
	 * Parses a file mapping order symbol to limit and applies it through
	 * updateMarketWidePositionLimit. A false result means at least one symbol's securities failed
	 * to persist, and it becomes an exception so the caller reports failure. Every other symbol
	 * has still been updated in persistence and in the maps.
	 */
	private void loadMwplFromFile(String fileName) throws Exception {
		Map<String, BigDecimal> mwplData = wplFileParser.parseFile(fileName);
			boolean result = updateMarketWidePositionLimit(mwplData);
			if (result) {
				log.info("Market Wide Position Limit Data upload done Successfully.");
			}else {
				throw new Exception("Market Wide Position Limit Data upload failed.");
			}
	}
	
	/**
	 * Same flow as the market-wide path, but for the trading-member limit; both kinds of file go
	 * through the same parser.
	 */
	private void loadTmplFromFile(String fileName) throws Exception {
		Map<String, BigDecimal> tmplData = wplFileParser.parseFile(fileName);
			boolean result = updateTradeMemberPositionLimit(tmplData);
			if (result) {
				log.info("Trade Wide Position Limit Data upload done Successfully.");
			}else {
				throw new Exception("Trade Wide Position Limit Data upload failed.");
			}
	}

	/**
	 * For each order symbol, every security with that symbol gets the new limit, the group is
	 * persisted together, and on success its map entries are patched. A failed persist sets the
	 * result to false and is logged, but the loop carries on with the remaining symbols. Symbols
	 * with no securities are skipped silently, and contracts are never searched here. An exception
	 * from the persistence manager propagates and stops the loop. Example: with ABC→500 and
	 * XYZ→300 where only XYZ fails to persist, ABC is updated in store and maps, XYZ is logged,
	 * and false is returned.
	 */
	private boolean updateTradeMemberPositionLimit(Map<String, BigDecimal> data) throws Exception {
		Iterator<Map.Entry<String, BigDecimal>> itr = data.entrySet().iterator();
		Map.Entry<String, BigDecimal> entry = null;
		boolean result = true;
		while (itr.hasNext()) {
			entry = itr.next();
			String orderSymbol = entry.getKey();
			BigDecimal positionLimit = entry.getValue();
			List<Security> securities = persistenceManager.searchSecurityByOrderSymbol(orderSymbol);
			if (securities.size() > 0) {
				setTradeMemberPositionLimit(securities, positionLimit);
				if (!persistenceManager.updateSecurities(securities)) {
					result = false;
					log.error("Data upload failed for orderSymbol=" + orderSymbol);
				} else {
					updateTradeMemberPositionLimitRefData(securities);
				}
			}

		} // end of while
		return result;
	}

	/**
	 * Mirrors updateTradeMemberPositionLimit for the market-wide limit, with the same skip,
	 * continue-on-failure and return rules.
	 */
	private boolean updateMarketWidePositionLimit(Map<String, BigDecimal> data) throws Exception {
		Iterator<Map.Entry<String, BigDecimal>> itr = data.entrySet().iterator();
		Map.Entry<String, BigDecimal> entry = null;
		boolean result = true;
		while (itr.hasNext()) {
			entry = itr.next();
			String orderSymbol = entry.getKey();
			BigDecimal positionLimit = entry.getValue();
			List<Security> securities = persistenceManager.searchSecurityByOrderSymbol(orderSymbol);
			if (securities.size() > 0) {
				setMarketWidePositionLimit(securities, positionLimit);
				if (!persistenceManager.updateSecurities(securities)) {
					result = false;
					log.error("Data upload failed for orderSymbol=" + orderSymbol);
				} else {
					updateMarketWidePositionLimitRefData(securities);
				}
			}
		} // end of while
		return result;
	}
	
	/**
	 * Only entries already in the symbol map change, so disabled or non-EQ securities get the new
	 * limit in persistence alone. The RefData is changed in place; the two puts store that same
	 * object again under its keys.
	 */
	private void updateTradeMemberPositionLimitRefData(List<Security> securities) {
		for (Security security : securities) {
			int token = security.getToken();
			String orderSymbol = security.getOrderSymbol();
			String symbol = orderSymbol + "-" + token;
			if (map.containsKey(symbol)) {
				RefData refData = map.get(symbol);
				refData.put(RefDataField.TRADING_MEMBER_POSITION_LIMIT.value(), security.getTmpl());
				map.put(symbol, refData);
				tokenMap.put(token, refData);
			}
		}
	}

	/**
	 * Same in-place patch as the trading-member version, applied to the market-wide limit field.
	 */
	private void updateMarketWidePositionLimitRefData(List<Security> securities) {
		for (Security security : securities) {
			int token = security.getToken();
			String orderSymbol = security.getOrderSymbol();
			String symbol = orderSymbol + "-" + token;
			if (map.containsKey(symbol)) {
				RefData refData = map.get(symbol);
				refData.put(RefDataField.MARKET_WIDE_POSITION_LIMIT.value(), security.getMwpl());
				map.put(symbol, refData);
				tokenMap.put(token, refData);
			}
		}		
	}

	/**
	 * Converts the BigDecimal to double, so digits beyond double precision are rounded; a null
	 * limit throws NullPointerException.
	 */
	private void setTradeMemberPositionLimit(List<Security> securities, BigDecimal positionLimit) {
		for (Security security : securities) {
			security.setTmpl(positionLimit.doubleValue());
		}
	}

	private void setMarketWidePositionLimit(List<Security> securities, BigDecimal positionLimit) {
		for (Security security : securities) {
			security.setMwpl(positionLimit.doubleValue());
		}
	}

	/**
	 * Only persists the parsed contracts; the maps change after a later uninit and init, as
	 * processLoadRefDataRequestEvent does.
	 */
	public void loadContractsFromFile(String fileName) throws Exception {
		List<Contract> contractList = contractFileParser.parseContractFile(fileName);
		persistenceManager.persistContracts(contractList);
	}
	
	/**
	 * Only persists the parsed securities; the maps are refreshed by the caller's uninit and init.
	 */
	public void loadSecuritiesFromFile(String fileName) throws Exception {
		List<Security> securityList = securityFileParser.parseSecurityFile(fileName);
		persistenceManager.persistSecurities(securityList);		
		
	}

	/**
	 * Takes the "orderSymbol-token" key, not the bare order symbol, and returns null when no
	 * indexed instrument has that key.
	 */
	public RefData getRefData(String symbol) {
		return map.get(symbol);
	}

	/**
	 * Returns null for an unknown token; where indexed instruments share a token, the one stored
	 * last is returned.
	 */
	public RefData getRefData(int token) {
		return tokenMap.get(token);
	}

	public String getRefDataFile() {
		return null;
	}
	
	public void setRefDataFile(String refDataFile) {
	}

	/**
	 * Clears only the two maps; contracts already pushed to the contract data provider stay there.
	 */
	public void uninit() {
		log.info("uninitialising");
		map.clear();
		tokenMap.clear();
	}
		
	public IPersistenceManager getPersistenceManager() {
		return persistenceManager;
	}
	
	public void setPersistenceManager(IPersistenceManager persistenceManager) {
		this.persistenceManager = persistenceManager;
	}
	
	public ContractFileParser getContractFileParser() {
		return contractFileParser;
	}

	public void setContractFileParser(ContractFileParser contractFileParser) {
		this.contractFileParser = contractFileParser;
	}

	public SecurityFileParser getSecurityFileParser() {
		return securityFileParser;
	}
	
	public BhavFileParser getBhavFileParser() {
		return bhavFileParser;
	}

	public void setBhavFileParser(BhavFileParser bhavFileParser) {
		this.bhavFileParser = bhavFileParser;
	}

	public void setSecurityFileParser(SecurityFileParser securityFileParser) {
		this.securityFileParser = securityFileParser;
	}

	public WplFileParser getWplFileParser() {
		return wplFileParser;
	}
	
	public void setWplFileParser(WplFileParser wplFileParser) {
		this.wplFileParser = wplFileParser;
	}

	
	/**
	 * Looks up the TOKEN search parameter in persistence rather than in the maps, so disabled and
	 * non-EQ instruments are found as well. Contracts are tried first, securities only when no
	 * contract matches, and the matching list is returned whole. A missing or non-numeric token
	 * makes Integer.valueOf throw NumberFormatException, which ends in a failed reply with a
	 * generic message.
	 */
	public InstrumentRiskPropertiesReplyEvent processInstrumentRiskPropertiesRequestEvent(
			InstrumentRiskPropertiesRequestEvent event) {
		InstrumentRiskPropertiesReplyEvent reply = null;
	    Map<String,String> searchParameters =null;
	    try{	    	
	    	reply = new InstrumentRiskPropertiesReplyEvent(null, null);
	    	String userId = event.getUserId();
	    	log.info("Received InstrumentRiskPropertiesRequestEvent for user: "+userId);
	    	searchParameters = event.getSearchParameters();
	    	List<Contract> contracts = getPersistenceManager().searchContractByToken(Integer.valueOf(searchParameters.get(RefDataField.TOKEN.value())));
	    	if(contracts!=null && contracts.size()>0)
	    	{
	    		reply.setContracts(contracts);
	    		reply.setStatus(true);
	    		reply.setMessage("Instrument Risk Properties Request Successful");
	    	}else{
	    		// i.e no contracts found then search from security
    			List<Security> securities = getPersistenceManager().searchSecurityByToken(Integer.valueOf(searchParameters.get(RefDataField.TOKEN.value())));
	    		if(securities!=null && securities.size()>0)
	    		{
	    			reply.setSecurities(securities);
	    			reply.setStatus(true);
	    			reply.setMessage("Instrument Risk Properties Request Successful");
	    		}else{
	    			reply.setStatus(false);
	    			reply.setMessage("No instrument found with token " + searchParameters.get(RefDataField.TOKEN.value()));
	    		}
	    	}
	    } catch(Exception e){
	    	reply.setStatus(false);
    		reply.setMessage("Instrument Risk Properties Request Failed");
	    	log.error(e.getMessage(),e);
	    }
	    return reply;
	}

	/**
	 * Applies the client's changed fields to the first persisted contract with the given token,
	 * or, if none exists, to the first security with it. Only that one object is persisted, and
	 * then the maps are brought in line with the init rules. Other rows sharing the token are left
	 * as they were. A value that fails to parse throws during the apply step, before anything is
	 * persisted, and the reply reports failure.
	 */
	public InstrumentRiskPropertiesUpdateReplyEvent processInstrumentRiskPropertiesUpdateRequestEvent(
			InstrumentRiskPropertiesUpdateRequestEvent event) {
		InstrumentRiskPropertiesUpdateReplyEvent reply = null;
		 Map<String,String> modifiedProperties = null;
		 List<Contract> contractList = null;
		 List<Security> securityList = null;
		 Contract originalContract = null;
		 Security originalSecurity = null;
		 try{
			 reply = new InstrumentRiskPropertiesUpdateReplyEvent(null, null);
			 String userId = event.getUserId();
			 log.info("Received InstrumentRiskPropertiesRequestEvent for user: "+userId);
			 modifiedProperties = event.getModifiedProperties();
			 contractList = getPersistenceManager().searchContractByToken(Integer.valueOf(modifiedProperties.get(RefDataField.TOKEN.value())));
			 if(contractList!=null && contractList.size()>0)
			 {
				 originalContract = contractList.get(0); //setting original contract from the list
				 // Also pushes the changed contract to the contract data provider, before
				 // persistContract runs, so the provider sees the change even if persisting then
				 // throws.
				 updateContractWithClientChanges(originalContract, modifiedProperties);
				 getPersistenceManager().persistContract(originalContract); // now persist this modified contract
				 //Modification in reference data map fields; a disabled contract leaves them, as at init
				 if (originalContract.isEnabled()) {
					 // Rebuilds the entry from scratch, which pushes the contract to the contract
					 // data provider a second time.
					 updateRefDataFromContract(originalContract);
				 } else {
					 // map.remove returns the removed RefData or null. The two-argument
					 // tokenMap.remove drops the token entry only while it still points at that
					 // same object. So a token entry held by another instrument, or a contract
					 // that was never indexed, leaves tokenMap untouched.
					 tokenMap.remove(originalContract.getToken(), map.remove(originalContract.getOrderSymbol() + "-" + originalContract.getToken()));
				 }
				 reply.setStatus(true);
				 reply.setMessage("Contract Risk Properties Update Request Successful");
			 }else{				
				 securityList = getPersistenceManager().searchSecurityByToken(Integer.valueOf(modifiedProperties.get(RefDataField.TOKEN.value())));
				 if(securityList!=null && securityList.size()>0)
				 {
					 originalSecurity = securityList.get(0);
					 updateSecurityWithClientChanges(originalSecurity, modifiedProperties);
					 getPersistenceManager().persistSecurity(originalSecurity);
					 //Modification in refernce data map fields; only an enabled EQ security is in them, as at init
					 if (originalSecurity.isEnabled() && "EQ".equals(originalSecurity.getSeries())) {
						 updateRefDataFromSecurity(originalSecurity);
					 } else {
						 // Same identity-checked removal as for contracts.
						 tokenMap.remove(originalSecurity.getToken(), map.remove(originalSecurity.getOrderSymbol() + "-" + originalSecurity.getToken()));
					 }
					 reply.setStatus(true);
					 reply.setMessage("Security Risk Properties Update Request Successful");
					 
				 }else{
					 reply.setStatus(false);
					 reply.setMessage("Instrument Not Found");					 
				 }
			 }
		 }catch(Exception e){
			 reply.setStatus(false);
			 reply.setMessage("Instrument Risk Properties Update Request Failed");
			 log.error(e.getMessage(),e);
		 }
		 return reply;
	}

	/**
	 * Each recognised key that is present is parsed and set, and absent keys keep the stored
	 * value. Numbers go through Double.valueOf, so a non-numeric value throws
	 * NumberFormatException and leaves earlier fields changed on this object only. Booleans go
	 * through Boolean.valueOf, where anything but "true" in any letter case reads as false, so a
	 * stray value disables or unbans. Price limits are stored as sent, without scaling.
	 */
	private void updateContractWithClientChanges(Contract originalContract, Map<String, String> modifiedProperties) {
		if (modifiedProperties.containsKey(RefDataField.MARKET_WIDE_POSITION_LIMIT.value()))
			originalContract.setMwpl(Double.valueOf(modifiedProperties.get(RefDataField.MARKET_WIDE_POSITION_LIMIT.value())));

		if (modifiedProperties.containsKey(RefDataField.TRADING_MEMBER_POSITION_LIMIT.value()))
			originalContract.setTmpl(Double.valueOf(modifiedProperties.get(RefDataField.TRADING_MEMBER_POSITION_LIMIT.value())));
		
		if (modifiedProperties.containsKey(RefDataField.MAX_BUY_QTY.value()))
			originalContract.setMaxBuyQty(Double.valueOf(modifiedProperties.get(RefDataField.MAX_BUY_QTY.value())));
		
		if (modifiedProperties.containsKey(RefDataField.MAX_SELL_QTY.value()))
			originalContract.setMaxSellQty(Double.valueOf(modifiedProperties.get(RefDataField.MAX_SELL_QTY.value())));
		
		if (modifiedProperties.containsKey(RefDataField.MARGIN_PERCENT.value()))
			originalContract.setMarginPercent(Double.valueOf(modifiedProperties.get(RefDataField.MARGIN_PERCENT.value())));
		
		
		if (modifiedProperties.containsKey(RefDataField.LOWER_PRICE_LIMIT.value()))
			originalContract.setLowPriceRange(Double.valueOf(modifiedProperties.get(RefDataField.LOWER_PRICE_LIMIT.value())));
		
		if (modifiedProperties.containsKey(RefDataField.HIGHER_PRICE_LIMIT.value()))
			originalContract.setHighPriceRange(Double.valueOf(modifiedProperties.get(RefDataField.HIGHER_PRICE_LIMIT.value())));
		
		if (modifiedProperties.containsKey(RefDataField.SYMBOL_BANNED.value()))
			originalContract.setSymbolBanned(Boolean.valueOf(modifiedProperties.get(RefDataField.SYMBOL_BANNED.value())));
		
		if (modifiedProperties.containsKey(RefDataField.ENABLED.value()))
			originalContract.setEnabled(Boolean.valueOf(modifiedProperties.get(RefDataField.ENABLED.value())));
		
		if (modifiedProperties.containsKey(RefDataField.OPEN.value()))
			originalContract.setOpen(Double.valueOf(modifiedProperties.get(RefDataField.OPEN.value())));
		
		if (modifiedProperties.containsKey(RefDataField.CLOSE.value()))
			originalContract.setClose(Double.valueOf(modifiedProperties.get(RefDataField.CLOSE.value())));
		
		if (modifiedProperties.containsKey(RefDataField.HIGH.value()))
			originalContract.setHigh(Double.valueOf(modifiedProperties.get(RefDataField.HIGH.value())));
		
		if (modifiedProperties.containsKey(RefDataField.LOW.value()))
			originalContract.setLow(Double.valueOf(modifiedProperties.get(RefDataField.LOW.value())));
		
		populateContractData(originalContract);
	}

	/**
	 * Follows the same key-by-key rules as for contracts, except that a security keeps its price
	 * limits inside the credit-rating text "lower-higher", divided by 100. This is the inverse of
	 * the ×100 applied when indexing. There is no provider update for securities.
	 */
	private void updateSecurityWithClientChanges(Security originalSecurity, Map<String, String> modifiedProperties) {
		String lowerPriceRange = null;
		String higherPriceRange = null;
		
		if (modifiedProperties.containsKey(RefDataField.MARKET_WIDE_POSITION_LIMIT.value()))
			originalSecurity.setMwpl(Double.valueOf(modifiedProperties.get(RefDataField.MARKET_WIDE_POSITION_LIMIT.value())));
		
		if (modifiedProperties.containsKey(RefDataField.TRADING_MEMBER_POSITION_LIMIT.value()))
			originalSecurity.setTmpl(Double.valueOf(modifiedProperties.get(RefDataField.TRADING_MEMBER_POSITION_LIMIT.value())));
		
		if (modifiedProperties.containsKey(RefDataField.MAX_BUY_QTY.value()))
			originalSecurity.setMaxBuyQty(Double.valueOf(modifiedProperties.get(RefDataField.MAX_BUY_QTY.value())));
		
		if (modifiedProperties.containsKey(RefDataField.MAX_SELL_QTY.value()))
			originalSecurity.setMaxSellQty(Double.valueOf(modifiedProperties.get(RefDataField.MAX_SELL_QTY.value())));
		
		if (modifiedProperties.containsKey(RefDataField.MARGIN_PERCENT.value()))
			originalSecurity.setMarginPercent(Double.valueOf(modifiedProperties.get(RefDataField.MARGIN_PERCENT.value())));
		
		
		if (modifiedProperties.containsKey(RefDataField.LOWER_PRICE_LIMIT.value())){
			// For example, a lower limit of "95" becomes 0.95, and with a stored rating of
			// "0.9-1.1" the new rating is "0.95-1.1". A stored rating without "-" throws here.
			lowerPriceRange = String.valueOf(Double.valueOf(modifiedProperties.get(RefDataField.LOWER_PRICE_LIMIT.value()))/100);
			higherPriceRange = originalSecurity.getCreditRating().split("-")[1]; //get back higher price from original credit rating
			originalSecurity.setCreditRating(lowerPriceRange+ "-" +higherPriceRange); //creating new credit rating field from higher and lower price range 
		}
		
		// When both limits are sent, this block reads the rating just rewritten above, so both new
		// bounds survive: "95" and "105" applied to "0.9-1.1" give "0.95-1.1" and then
		// "0.95-1.05".
		if (modifiedProperties.containsKey(RefDataField.HIGHER_PRICE_LIMIT.value())){
			higherPriceRange = String.valueOf(Double.valueOf(modifiedProperties.get(RefDataField.HIGHER_PRICE_LIMIT.value()))/100);
			lowerPriceRange = originalSecurity.getCreditRating().split("-")[0]; //get back lower price from original credit rating 
			originalSecurity.setCreditRating(lowerPriceRange+ "-" +higherPriceRange);	//creating new credit rating field from higher and lower price range
	   }
		
		if (modifiedProperties.containsKey(RefDataField.SYMBOL_BANNED.value()))
			originalSecurity.setSymbolBanned(Boolean.valueOf(modifiedProperties.get(RefDataField.SYMBOL_BANNED.value())));
		
		if (modifiedProperties.containsKey(RefDataField.ENABLED.value()))
			originalSecurity.setEnabled(Boolean.valueOf(modifiedProperties.get(RefDataField.ENABLED.value())));
		
		if (modifiedProperties.containsKey(RefDataField.OPEN.value()))
			originalSecurity.setOpen(Double.valueOf(modifiedProperties.get(RefDataField.OPEN.value())));
		
		if (modifiedProperties.containsKey(RefDataField.CLOSE.value()))
			originalSecurity.setClose(Double.valueOf(modifiedProperties.get(RefDataField.CLOSE.value())));
		
		if (modifiedProperties.containsKey(RefDataField.HIGH.value()))
			originalSecurity.setHigh(Double.valueOf(modifiedProperties.get(RefDataField.HIGH.value())));
		
		if (modifiedProperties.containsKey(RefDataField.LOW.value()))
			originalSecurity.setLow(Double.valueOf(modifiedProperties.get(RefDataField.LOW.value())));
		
	}
	/**
	 * Unlike the other handlers, an exception propagates to the caller instead of becoming a
	 * failed reply; otherwise the status is true even when nothing matches.
	 */
	public SearchInstrumentReplyEvent processSearchInstrumentRequestEvent(SearchInstrumentRequestEvent event) throws Exception {
			
		SearchInstrumentReplyEvent reply = new SearchInstrumentReplyEvent(null, null);
		boolean isUnique = event.isUnique();
		List<Map<String, Object>> instruments = searchReferenceData(event.getSearchParameters(), isUnique);
		reply.setStatus(true);
		log.info("Successfully processed SearchInstrumentRequestEvent instruments size=" + instruments.size());
		reply.setMessage("Successfully processed SearchInstrumentRequestEvent instruments size=" + instruments.size());
		reply.setInstruments(instruments);
	    return reply;
	}
	
	/**
	 * Scans every entry in the symbol map and applies up to four filters: order symbol, expiry,
	 * option type and strike price. A null or empty parameter is skipped and counted. When all
	 * four are skipped, counter reaches 4 and nothing is returned rather than everything. With
	 * isUnique the order symbol must equal the parameter; otherwise it only has to start with it,
	 * so "AB" matches "ABC". The results have no defined order, since they follow HashMap
	 * iteration.
	 */
	public List<Map<String, Object>> searchReferenceData(Map<String, String> searchParameters, boolean isUnique) throws Exception {
	    String name = searchParameters.get(RefDataField.ORDER_SYMBOL.value());
		String searchExpiry = searchParameters.get(RefDataField.EXPIRY.value());
		String searchOptionType = searchParameters.get(RefDataField.OPTION_TYPE.value());
		String searchStrikePrice = searchParameters.get(RefDataField.STRIKE_PRICE.value());
		String dbExpiry = null;
		String dbOptionType = null;
		String dbStrikePrice = null;
		String dbOrderSymbol = null;	
		List<Map<String, Object>> instruments = new ArrayList<Map<String, Object>>();
		Iterator<String> itr = map.keySet().iterator();
		while (itr.hasNext()) {
			String key = itr.next();
			RefData refData = map.get(key);
			// String.valueOf renders a null field as the text "null", so every comparison below
			// runs on a string.
			dbOrderSymbol = String.valueOf(refData.getFields().get(RefDataField.ORDER_SYMBOL.value()));
			boolean isMatched= true;
			int counter=0;
			if (null == name || name.isEmpty()) {
				counter++;
			}else {
				if (isUnique) {
					if(null != dbOrderSymbol && !dbOrderSymbol.equals(name)) {
						isMatched=false;
					}
				}else {
					if (null!=dbOrderSymbol && !dbOrderSymbol.startsWith(name)) {
						isMatched=false;
					}
				}
			}
			if (null == searchExpiry || searchExpiry.isEmpty()) {
				counter++;
			}else {
				// Stored values are compared as text, so an int expiry of 123 matches "123" but
				// not "0123". Strike prices are also matched exactly, so "100" and "100.0" differ.
				dbExpiry = String.valueOf(refData.getFields().get(RefDataField.EXPIRY.value()));
				if(!searchExpiry.equals(dbExpiry)) {
					isMatched=false;
				}
			}
			
			
			
			if (null == searchOptionType || searchOptionType.isEmpty()) {
				counter++;
			}else {
				dbOptionType = String.valueOf(refData.getFields().get(RefDataField.OPTION_TYPE.value()));
				if (!searchOptionType.equals(dbOptionType)) {
					isMatched=false;
				}
			}
			
			
			if (null == searchStrikePrice || searchStrikePrice.isEmpty()) {
				counter++;
			}else {
				dbStrikePrice = String.valueOf(refData.getFields().get(RefDataField.STRIKE_PRICE.value()));
				if (!searchStrikePrice.equals(dbStrikePrice)) {
					isMatched=false;
				}
			}
			
			// Each hit is a new map with five fields copied from the RefData; the values
			// themselves are the stored objects.
			if (isMatched && counter!=4) {
				Map<String,Object> instrument = new HashMap<String, Object>();
				instrument.put(RefDataField.ORDER_SYMBOL.value(), refData.getFields().get(RefDataField.ORDER_SYMBOL.value()));
				instrument.put(RefDataField.SYMBOL.value(), refData.getFields().get(RefDataField.SYMBOL.value()));
				instrument.put(RefDataField.EXPIRY.value(), refData.getFields().get(RefDataField.EXPIRY.value()));
				instrument.put(RefDataField.STRIKE_PRICE.value(), refData.getFields().get(RefDataField.STRIKE_PRICE.value()));
				instrument.put(RefDataField.OPTION_TYPE.value(), refData.getFields().get(RefDataField.OPTION_TYPE.value()));
				instruments.add(instrument);
			}

		}
		return instruments;
	}

	 /**
	  * Returns the live values view of the symbol map, so it reflects later loads and is emptied
	  * by uninit.
	  */
	 public Collection<RefData> getRefDataCollection() {
		return map.values();
	 }
	
	 public void setRefData(RefData refData){}

	public ContractDataProvider getContractDataProvider() {
		return contractDataProvider;
	}

	public void setContractDataProvider(ContractDataProvider contractDataProvider) {
		this.contractDataProvider = contractDataProvider;
	}

}
