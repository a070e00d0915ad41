/*
 * Replays recorded tick files into the simulator, where each quote is published through the
 * adapter and also entered into the exchange as one bid and one ask limit order. On the startup
 * path, loadAndSendTicks builds the queue, loads contracts into a static token-to-symbol map used
 * when parsing tick lines, switches the shared Clock to manual time, and starts a thread that
 * feeds all files in step with that clock. A second path uses addTickFile and replay: a
 * timestamp-ordered queue holds at most one pending quote per reader, and each reader is found
 * again by the quote's symbol. init must run before either path, and adapter and exchange must be
 * set before any quote is processed.
 */
package com.belremex.server.sim;

import com.belremex.common.Clock;
import com.belremex.common.business.RefDataField;
import com.belremex.common.marketdata.ITickDataReader;
import com.belremex.common.marketdata.Quote;
import com.belremex.common.marketdata.QuoteDataReader;
import com.belremex.common.marketdata.TickDataException;
import com.belremex.common.staticdata.Contract;
import com.belremex.common.staticdata.ContractFileParser;
import com.belremex.common.staticdata.RefData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webcurve.common.BaseOrder;
import webcurve.common.Order;
import webcurve.exchange.Exchange;

/**
 * Quotes reach the adapter and exchange only through processQuote, whichever path supplied them.
 */
public class DataManTBTTickLoader {

    private static final Logger log = LoggerFactory.getLogger(DataManTBTTickLoader.class);

    /**
     * Turns one tick-file line into a Quote, optionally resolving tokens through tokenToSymbolMap.
     */
    private ITickDataReader tickDataReader = new QuoteDataReader();
    /**
     * Null until init runs; used only by addTickFile and replay.
     */
    private PriorityQueue<Quote> quotes;
    /**
     * Keyed by quote symbol, so replay can find the file that the quote it just sent came from.
     */
    private Map<String, BufferedReader> readers = new HashMap<>();
    private DataManTBTAdapter adapter;
    /**
     * Package-private and false by default, so the post-construct hook does nothing unless a
     * setter or same-package code turns it on first.
     */
    boolean loadTickFromFile = false;

    /**
     * The container calls this after injecting properties, so setLoadTickFromFile must already
     * have run for the file replay to start.
     */
    @PostConstruct
    public void loadAndSendTicks() {
        try {
            if (loadTickFromFile) {
                init();
                loadTickDataFiles();
            }
        } catch (TickDataException e) {
            log.error("TickDataException:", e);
        } catch (IOException e) {
            log.error("IOException:", e);
        }
    }

    public void init() {
        // The comparator sorts by timestamp in milliseconds, ascending, so poll returns the
        // earliest quote; equal times compare as 0 and come out in no fixed order, and the
        // capacity of 5 only sets the starting size.
        quotes = new PriorityQueue<>(5, new Comparator<Quote>() {
            @Override
            public int compare(Quote o1, Quote o2) {
                long d1 = o1.getTimeStamp().getTime();
                long d2 = o2.getTimeStamp().getTime();
                if (d1 == d2)
                    return 0;
                else if (d1 > d2)
                    return 1;
                else
                    return -1;
            }
        });
    }

    /**
     * The symbol joins the order symbol and token with a dash, so order symbol ABC with token 101
     * gives ABC-101; the instrument name is stored under both INSTRUMENT_NAME and DESC.
     */
    private RefData updateRefDataFromContract(Contract contract) {
        int token = contract.getToken();
        String orderSymbol = contract.getOrderSymbol();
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
        refData.put(RefDataField.SERIES.value(), series);
        refData.put(RefDataField.EXPIRY.value(), expiry);
        refData.put(RefDataField.DESC.value(), instrumentName);
        refData.put(RefDataField.STRIKE_PRICE.value(), strikePrice);
        refData.put(RefDataField.OPTION_TYPE.value(), optionType);
        refData.put(RefDataField.LOT_SIZE.value(), lotSize);
        refData.put(RefDataField.MARKET_WIDE_POSITION_LIMIT.value(), contract.getMwpl());
        refData.put(RefDataField.TRADING_MEMBER_POSITION_LIMIT.value(), contract.getTmpl());
        refData.put(RefDataField.MAX_BUY_QTY.value(), contract.getMaxBuyQty());
        refData.put(RefDataField.MAX_SELL_QTY.value(), contract.getMaxSellQty());
        refData.put(RefDataField.LOWER_PRICE_LIMIT.value(), contract.getLowPriceRange());
        refData.put(RefDataField.HIGHER_PRICE_LIMIT.value(), contract.getHighPriceRange());
        refData.put(RefDataField.MARGIN_PERCENT.value(), contract.getMarginPercent());
        refData.put(RefDataField.SYMBOL_BANNED.value(), contract.isSymbolBanned());

        refData.put(RefDataField.OPEN.value(), contract.getOpen());
        refData.put(RefDataField.CLOSE.value(), contract.getClose());
        refData.put(RefDataField.HIGH.value(), contract.getHigh());
        refData.put(RefDataField.LOW.value(), contract.getLow());

        return refData;
    }


    /**
     * Receives the two limit orders entered for every processed quote.
     */
    private Exchange exchange;

    /**
     * Static, so every instance shares it; keys are tokens written as decimal strings, and a
     * repeated token overwrites the earlier entry.
     */
    private static Map<String, String> tokenToSymbolMap = new HashMap<>();

    public void loadContracts() {

        ContractFileParser contractFileParser = new ContractFileParser();
        String contractFile = "C:/simuser/work/contracts/contract.txt";
        List<Contract> contractList = contractFileParser.parseContractFile(contractFile);
        for (Contract contract : contractList) {
            // Only enabled FUTIDX, FUTSTK and OPTIDX contracts enter the token map; every other
            // contract is skipped.
            if (contract.isEnabled() && (contract.getInstrumentName().equals("FUTIDX") || contract.getInstrumentName().equals("FUTSTK")
                    || contract.getInstrumentName().equals("OPTIDX"))) {

                RefData refData = updateRefDataFromContract(contract);
                // Appending an empty string turns the int token into the string key that tick-line
                // parsing looks up.
                tokenToSymbolMap.put(refData.get(int.class, RefDataField.TOKEN.value())+"", refData.getSymbol());
            }
        }
    }

    public void loadTickDataFiles() throws TickDataException, IOException {
        loadContracts();
        // The replay thread moves this manual clock, and the wall-clock time set here lasts only
        // until the first line read resets it to that quote's time.
        Clock.getInstance().setMode(Clock.Mode.MANUAL);
        Clock.getInstance().setManualClock(new Date());

        String[] files = {
                "C:/simuser/work/ticks/2017/Dec/14-12-2017/NIFTY-36164-20171214.txt",
                "C:/simuser/work/ticks/2017/Dec/14-12-2017/NIFTY-38033-20171214.txt",
                "C:/simuser/work/ticks/2017/Dec/14-12-2017/NIFTY-38192-20171214.txt",
                "C:/simuser/work/ticks/2017/Dec/14-12-2017/NIFTY-38994-20171214.txt",
                "C:/simuser/work/ticks/2017/Dec/14-12-2017/NIFTY-39128-20171214.txt",
                "C:/simuser/work/ticks/2017/Dec/14-12-2017/NIFTY-39524-20171214.txt",
                "C:/simuser/work/ticks/2017/Dec/14-12-2017/NIFTY-39527-20171214.txt",
                "C:/simuser/work/ticks/2017/Dec/14-12-2017/NIFTY-40538-20171214.txt",
                "C:/simuser/work/ticks/2017/Dec/14-12-2017/NIFTY-41974-20171214.txt",
                "C:/simuser/work/ticks/2017/Dec/14-12-2017/NIFTY-42802-20171214.txt",
                "C:/simuser/work/ticks/2017/Dec/14-12-2017/NIFTY-48195-20171214.txt",
                "C:/simuser/work/ticks/2017/Dec/14-12-2017/NIFTY-61459-20171214.txt"
             };

        // A copy-on-write list lets the thread remove a finished reader while the for-each loop is
        // iterating over its snapshot.
        List<BufferedReader> bufferedReaders = new CopyOnWriteArrayList<>();
        for (String fileName : files) {
            File file = new File(fileName);
            // Files that do not exist are skipped without a log entry; if none exist, the thread
            // loop never runs and only the completion line is logged.
            if (file.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                bufferedReaders.add(reader);
            }
        }


        // Replays all files together in time order, advancing the manual clock by 100 ms per pass
        new Thread() {

            // Set by the first line read in the first pass, so the clock starts at the first quote
            // of the first file that opened, not the earliest quote across all files.
            boolean clockSet = false;

            // Holds each reader's read-ahead quotes that are not yet due; only this thread touches
            // it.
            Map<BufferedReader, List<Quote>> readerDataMap = new HashMap<>();

            @Override
            public void run() {
                while (bufferedReaders.size() > 0) {
                    // Captured once per pass, so every reader in the pass is compared against the
                    // same time.
                    Date clockTime = Clock.getInstance().getManualClock();
                    try {
                        for (BufferedReader reader : bufferedReaders) {
                            try {
                                List<Quote> data = getReaderData(reader, readerDataMap);
                                Quote quote = null;

                                // With nothing buffered, one line is read. A quote earlier than
                                // the clock is sent now with the further lines already due; a
                                // later one is buffered along with any further lines up to the
                                // first one not yet due.
                                if (data.size() == 0) {
                                    String line = reader.readLine();
                                    if (null != line) {
                                        quote = tickDataReader.stringToQuote(line, tokenToSymbolMap, null);
                                        if (!clockSet) {
                                            if (Clock.getInstance().isManual()) {
                                                Clock.getInstance().setManualClock(quote.getTimeStamp());
                                            }
                                            clockTime = Clock.getInstance().getManualClock();
                                            clockSet = true;
                                        }

                                        // The test is strictly before, so a quote stamped exactly
                                        // at clockTime waits for the next pass.
                                        if (quote.getTimeStamp().before(clockTime)) {
                                            processQuote(quote);
                                            readAllEarlierQuotes(data, reader, clockTime);
                                            processListQuotes(data, clockTime);
                                        } else {
                                            data.add(quote);
                                            readAllEarlierQuotes(data, reader, clockTime);
                                        }
                                    } else {
                                        // A reader is dropped only when its buffer is empty and it
                                        // has reached the end of its file.
                                        bufferedReaders.remove(reader);
                                        readerDataMap.remove(reader);
                                        reader.close();
                                    }
                                } else {
                                    processListQuotes(data, clockTime);
                                }
                            } catch (IOException e) {
                                log.error("Error:" + e.getMessage(), e);
                            } catch (TickDataException e) {
                                log.error("Error:" + e.getMessage(), e);
                            } catch (Exception e) {
                                log.error("Error:" + e.getMessage(), e);
                            }
                        }
                        // Each pass sleeps 100 ms and then moves the clock on 100 ms from
                        // clockTime; for example, a pass at 10:00:00.000 is followed by one at
                        // 10:00:00.100, which sends a quote stamped 10:00:00.050.
                        Thread.sleep(100);
                        Clock.getInstance().setManualClock(new Date(clockTime.getTime() + 100));
                    } catch (Exception e) {
                        log.error("Error:" + e.getMessage(), e);
                    }
                }

                log.info("Tick file loaded: " + Arrays.toString(files));

                for (BufferedReader reader : bufferedReaders) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        log.error("Error:" + e.getMessage(), e);
                    }
                }

            }
        }.start();
    }

    /**
     * Appends lines up to and including the first quote that is not before clockTime, then stops.
     * With the clock at .100 and lines at .020, .080 and .150, all three are appended and reading
     * stops after .150. At end of file it stops with no later quote appended.
     */
    protected void readAllEarlierQuotes(List<Quote> data, BufferedReader reader, Date clockTime) throws IOException, TickDataException {
        String line;
        while ((line = reader.readLine()) != null) {
            Quote quote = tickDataReader.stringToQuote(line, tokenToSymbolMap, null);

            if (quote.getTimeStamp().before(clockTime)) {
                data.add(quote);
            } else {
                data.add(quote);
                break;
            }
        }
    }

    /**
     * Sends and removes due quotes in list order and keeps later ones; removal goes through the
     * iterator, which the list's own remove would break with a ConcurrentModificationException.
     */
    protected void processListQuotes(List<Quote> data, Date clockTime) {
        Iterator<Quote> itr = data.iterator();
        while (itr.hasNext()) {
            Quote quote = itr.next();
            if (quote.getTimeStamp().before(clockTime)) {
                processQuote(quote);
                itr.remove();
            }
        }
    }

    /**
     * Creates and registers an empty list the first time a reader is seen; the caller changes this
     * same list, so the changes stay in the map.
     */
    protected List<Quote> getReaderData(BufferedReader reader, Map<BufferedReader, List<Quote>> readerDataMap) {
        List<Quote> data = readerDataMap.get(reader);
        if (null == data) {
            data = new ArrayList<>();
            readerDataMap.put(reader, data);
        }
        return data;
    }

    /**
     * Repeatedly takes the earliest queued quote, sends it, and queues the next line from the same
     * reader, which merges the files by timestamp. The pacing is a fixed 10 ms per quote, whatever
     * the gaps between timestamps.
     */
    public void replay() {

        try {
            Thread.sleep(100L);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        for (Quote quote; (quote = quotes.poll()) != null; ) {
            log.info("going to play quote:" + quote);
            processQuote(quote);
            // Every queued quote's symbol must have a reader registered through addTickFile.
            BufferedReader reader = readers.get(quote.getSymbol());
            Quote nextQuote;
            try {
                String line = reader.readLine();
                if (null == line) {
                    readers.remove(quote.getSymbol());
                    reader.close();
                    continue;
                } else {
                    // Lines are parsed here without the token map, unlike on the threaded path.
                    nextQuote = tickDataReader.stringToQuote(line, null, null);
                }
            } catch (TickDataException e) {
                log.warn(e.getMessage());
                readers.remove(quote.getSymbol());
                continue;
            } catch (IOException e) {
                log.warn(e.getMessage());
                readers.remove(quote.getSymbol());
                continue;
            }

            quotes.add(nextQuote);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        log.info("Finished replay of tick files");
    }

    /**
     * Opens a tick file for replay(): its first quote joins the queue and the reader is kept under
     * that quote's symbol.
     */
    public void addTickFile(String fileName) throws IOException, TickDataException {
        BufferedReader reader = new BufferedReader(new FileReader(fileName));
        Quote quote = tickDataReader.stringToQuote(reader.readLine(), null, null);
        readers.put(quote.getSymbol(), reader);
        // init must run first, because quotes is null until then.
        quotes.add(quote);
    }

    /**
     * Sends a single quote straight away through the same adapter and exchange path.
     */
    public void setQuote(Quote quote) {
        processQuote(quote);
    }

    /**
     * The adapter is called first, so if it throws, no orders are entered. Volumes are narrowed to
     * int to suit enterOrder.
     */
    public void processQuote(Quote quote) {
        adapter.publishQuote(quote);

        exchange.enterOrder(quote.getSymbol(), Order.TYPE.LIMIT,
                BaseOrder.SIDE.BID,
                (int)quote.getBidVol(), quote.getBid(), "Tick Loader", "Tick Loader 1.0");
        exchange.enterOrder(quote.getSymbol(), Order.TYPE.LIMIT,
                BaseOrder.SIDE.ASK,
                (int)quote.getAskVol(), quote.getAsk(), "Tick Loader", "Tick Loader 1.0");
    }

    public DataManTBTAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(DataManTBTAdapter adapter) {
        this.adapter = adapter;
    }

    public boolean isLoadTickFromFile() {
        return loadTickFromFile;
    }

    /**
     * Takes effect only if called before the post-construct hook runs.
     */
    public void setLoadTickFromFile(boolean loadTickFromFile) {
        this.loadTickFromFile = loadTickFromFile;
    }

    public Exchange getExchange() {
        return exchange;
    }

    public void setExchange(Exchange exchange) {
        this.exchange = exchange;
    }
}
