/*
 * Rejects a price allocation, and pauses its strategy, when the summed price times quantity of
 * every active child order plus the allocation's own value exceeds the "Cummulative Open Order
 * Value Limit" property. Execution instructions pass unchecked. The limit is zero until init reads
 * the property, and reset sets it back to zero.
 */
package com.belremex.server.risk;

import com.belremex.common.business.ChildOrder;
import com.belremex.common.business.Execution;
import com.belremex.common.staticdata.RefData;
import com.belremex.common.strategy.ExecutionInstruction;
import com.belremex.common.strategy.PriceAllocation;
import com.belremex.server.OrderManager;
import com.belremex.strategy.Strategy;
import com.belremex.strategy.risk.RiskCheck;

import java.util.Map;

public class OpenOrderValueCheck implements RiskCheck {

    /**
     * At zero, any allocation is rejected once open orders or the allocation itself have a
     * positive value.
     */
    double cummulativeOpenOrderLimit = 0;

    public String cummulativeOpenOrderViolationMessage = "Cummulative Open Order Value Check Violated";

    OrderManager orderManager;

    public void init(Map<String, String> riskProperties) {
        if (riskProperties.containsKey("Cummulative Open Order Value Limit"))
            cummulativeOpenOrderLimit = Double.valueOf(riskProperties.get("Cummulative Open Order Value Limit"));
    }

    @Override
    public boolean checkRiskLimit(Strategy strategy, RefData refData, ExecutionInstruction executionInstruction) {
        return true;
    }

    @Override
    public boolean checkRiskLimit(Strategy strategy, RefData refData, PriceAllocation allocation) {

        // Child orders 100 x 10 and 50 x 20 make 2000; an allocation of 25 x 40 adds 1000, so a
        // limit of 3000 passes because the test is strictly greater, while 2999 fails.
        double currentOpenValue = 0;
        // Sum the value of all active child orders
        for (Map<String, ChildOrder> activeChildOrders : orderManager.getActiveChildOrders().values()) {
            for (ChildOrder childOrder : activeChildOrders.values()) {
                currentOpenValue += (childOrder.getPrice() * childOrder.getQuantity());
            }
        }
        double newOrderValue = (allocation.getPrice() * allocation.getQty());
        if ((currentOpenValue + newOrderValue) > cummulativeOpenOrderLimit) {
            strategy.logError(cummulativeOpenOrderViolationMessage + ", currentOpenValue:" + currentOpenValue
                + ", newOrderValue:" + newOrderValue + ", cummulativeOpenOrderLimit:" + cummulativeOpenOrderLimit);
            strategy.pause();
            return false;
        }

        return true;
    }

    public String getViolationMessage() {
        return null;
    }

    public void reset() {
        // With the limit at zero, allocations are rejected as described above until init runs
        // again.
        cummulativeOpenOrderLimit = 0;
    }

    @Override
    public void updateRiskProperties(Execution execution, Map<String, String> riskProperties) {

    }

    public OrderManager getOrderManager() {
        return orderManager;
    }

    public void setOrderManager(OrderManager orderManager) {
        this.orderManager = orderManager;
    }
}
