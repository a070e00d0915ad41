/*
 * Persistence manager backed by a Hibernate SessionFactory, which must be set before any recover
 * call. Only contract and security recovery touch the database: each opens its own session, loads
 * the rows whose enabled property is true, and closes the session in finally. The other interface
 * methods are empty and never use the factory; they return null or false, or do nothing.
 */
package com.belremex.server.persistence;

import com.belremex.common.IPersistenceManager;
import com.belremex.common.event.strategy.ExecutionSummary;
import com.belremex.common.staticdata.Bhavcopy;
import com.belremex.common.staticdata.Contract;
import com.belremex.common.staticdata.Security;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrimPersistenceManager implements IPersistenceManager {

    private static final Logger log = LoggerFactory.getLogger(TrimPersistenceManager.class);
    /**
     * Set through the setter; each recover call opens a fresh session from it and closes that
     * session before returning.
     */
    SessionFactory sessionFactory;

    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @Override
    public List<Contract> recoverContracts() {
        Session session = sessionFactory.openSession();
        // Overwritten by the query result; a failure rethrows, so this empty list is never what a
        // failure returns.
        List<Contract> result = new ArrayList<Contract>();
        try {
            // The criteria query filters on the mapped enabled property, so disabled contracts are
            // left out.
            result = (List<Contract>) session.createCriteria(Contract.class).add(Restrictions.eq("enabled", true)).list();
        } catch (HibernateException e) {
            log.error(e.getMessage(), e);
            // Rethrown after logging so callers see the failure; finally still closes the session
            // first.
            throw e;
        } finally {
            session.close();
        }
        return result;
    }

    @Override
    public List<Security> recoverSecurities() {
        Session session = sessionFactory.openSession();
        List<Security> result = new ArrayList<Security>();
        try {
            // Same pattern as contracts: only securities with enabled set to true are loaded, and
            // errors are logged then rethrown.
            result = (List<Security>) session.createCriteria(Security.class).add(Restrictions.eq("enabled", true)).list();
        } catch (HibernateException e) {
            log.error(e.getMessage(), e);
            throw e;
        } finally {
            session.close();
        }
        return result;
    }

    public Bhavcopy getPreviousDayBhavcopy(String optionType, String strikePrice, String instrumentName,
        String orderSymbol, Date expiry, Date bhavDate) throws Exception {
        // Returns null whatever the arguments; no lookup is made.
        return null;
    }

    public void persistExecutionSummary(ExecutionSummary executionSummary) throws Exception {

    }

    public List<ExecutionSummary> getExecutionSummary() throws Exception {
        return null;
    }

    @Override
    public void persistBhav(List<Bhavcopy> bhavcopyList) throws Exception {

    }

    @Override
    public List<Security> searchSecurityByOrderSymbol(String orderSymbol)
        throws Exception {
        return null;
    }

    @Override
    public boolean updateSecurities(List<Security> securityList)
            throws Exception {
        // Reports false without writing anything.
        return false;
    }

    @Override
    public void persistContracts(List<Contract> contractList) throws Exception {

    }

    @Override
    public void persistSecurities(List<Security> securityList)
            throws Exception {

    }

    @Override
    public List<Contract> searchContractByToken(Integer token)
            throws Exception {
        return null;
    }

    @Override
    public List<Security> searchSecurityByToken(Integer token)
            throws Exception {
        return null;
    }

    @Override
    public boolean persistContract(Contract contract) throws Exception {
        return false;
    }

    @Override
    public boolean persistSecurity(Security security) throws Exception {
        return false;
    }
}
