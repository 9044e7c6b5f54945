/*
 * Accumulates process-wide request statistics in one shared instance. A request is registered with
 * addRequest when it starts and passed to finishRequest when it ends, which folds its times,
 * bytes, file count and error count into running totals under the lock on _activeRequests. The
 * newest time samples are kept for the minimum, median and maximum. Error messages and monitor
 * lines are kept up to adjustable caps when configuration enables them. toString builds an
 * HTML-style report from these totals plus cache sizes from other managers, and print writes it to
 * standard output every 1000 finished requests.
 */
package oracle.dbtools.apex.statistics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import oracle.dbtools.apex.Connections;
import oracle.dbtools.apex.admin.AdminManager;
import oracle.dbtools.apex.cache.CacheManager;
import oracle.dbtools.apex.config.ApexConfig;
import oracle.dbtools.apex.config.Utils;
import oracle.dbtools.apex.security.Security;

/** collects and prints interesting statistics
 */
public class Statistics {
    private static Statistics _statistics;
    private long _uptimeMS = System.currentTimeMillis();
    /**
     * This is a double so the averages in toString use floating division; for example, 3000 ms
     * over 4 pages gives 750.0 before rounding.
     */
    private double _pagesServed = 0;
    private double _bytesSent = 0;
    private long _totalProcessingTime=0;
    /**
     * This list is paired with _totalTimes by position: each finished request adds one sample to
     * both, and both lose their oldest sample together, so index i refers to the same request in
     * each.
     */
    private ArrayList<Long> _dbTimes = new ArrayList<Long>();
    private ArrayList<Long> _totalTimes = new ArrayList<Long>();
    private ArrayList<ErrorMessage> _errorMessages  = new ArrayList<ErrorMessage>();
    private ArrayList<Request> _activeRequests  = new ArrayList<Request>(); 
    private ArrayList<String> _monitorInfo  = new ArrayList<String>();
    private long _totalDBTime = 0;
    private long _totalFiles = 0;
    private int  _totalErrors = 0;
    /**
     * These caps are not final; setErrorMaxEntries and setLogMaxEntries change them at run time,
     * and the trimming loops read them on every add.
     */
    private int ERROR_MAXENTRIES=50;
    private int LOG_MAXENTRIES=50;
    /** The newest samples kept for the minimum, median and maximum times. */
    private static final int TIMES_MAXENTRIES=1000;

    public static Statistics getInstance() {
        if (_statistics == null)
            _statistics = new Statistics();
        return _statistics;
    }

    public void addRequest(Request req)
    {
        synchronized (_activeRequests) {
            this._activeRequests.add(req);
        }
    }
    /** registers a finished request with the statistics */
    public void finishRequest(Request req) {
        long processingTime = 0;
        synchronized (_activeRequests) {
            // Elapsed time is read once here so that the running total and the stored sample
            // agree; a second read would give a larger value.
            processingTime = req.getElapsedTime();
            _bytesSent += req.getBytesWritten();
            _totalProcessingTime += processingTime;
            _totalDBTime += req.getDBTime();
            _totalTimes.add(processingTime);
            _dbTimes.add(req.getDBTime());
            // Each call adds only one sample, so at most one needs dropping. At the 1001st
            // request, index 0 is removed from both lists, leaving 1000.
            if (_totalTimes.size() > TIMES_MAXENTRIES) {
                _totalTimes.remove(0);
                _dbTimes.remove(0);
            }
            _pagesServed++;
            this._activeRequests.remove(req);
            _totalFiles += req.getFile();
            _totalErrors += req.getErrorCount();
            
            // Both helpers run while the lock is still held, so their appends to the error and
            // monitor lists follow the order in which requests finish.
            cacheError(req);
            cacheLogging(req, processingTime);
         }
        // print them out every 1000 served requests
        if (this._pagesServed % 1000 == 0)
            print();
    }

    public ArrayList<ErrorMessage> getErrors()
    {
       return _errorMessages;
    }
   
   public ArrayList<String> getMonitorInfo()
    {
       return _monitorInfo;
    }

   @Override
    /** returns a current statistics as formatted string */
    public String toString() {
        
    	// An unconfigured listener gets only this notice, and none of the counters are reported.
    	if(!Connections.isConfigured()) {
    		return "APEX Listener is not configured.";
    	}
       
    	// The samples are copied under the lock that finishRequest holds while appending, so they
    	// stay in arrival order; sorting the copies puts the minimum at index 0 and the maximum at
    	// the end.
    	ArrayList<Long> dbTimes, totalTimes;
    	synchronized (_activeRequests) {
            dbTimes = new ArrayList<Long>(_dbTimes);
            totalTimes = new ArrayList<Long>(_totalTimes);
        }
        Collections.sort(dbTimes);
        Collections.sort(totalTimes);
        StringBuilder sb = new StringBuilder();
        sb.append("Current Time:\t").append(Calendar.getInstance().getTime());sb.append("<br />\n");
        sb.append("Server Uptime:\t").append(formatTime(System.currentTimeMillis() - this._uptimeMS));sb.append("<br />\n");
        sb.append("Total Accesses:\t").append(_pagesServed);sb.append("<br />\n");
        sb.append("Total Traffic:\t").append(Utils.formatBytes(_bytesSent));sb.append("<br />\n");
        sb.append("Total Errors:\t").append(_totalErrors);sb.append("<br />\n");
        sb.append("Total File Downloads:\t").append(_totalFiles);sb.append("<br />\n");
        sb.append("Total Processing Time:\t").append(formatTime(_totalProcessingTime));sb.append("<br />\n");
        // Both lists grow together in finishRequest, so a non-empty totalTimes implies dbTimes
        // is non-empty too.
        if (totalTimes.size() > 0) {
            sb.append("Processing Time in milliseconds:").append("<br />");
            sb.append("\t");
            // The median index is size/2 in integer division: 5 samples give index 2, the true
            // middle, and 4 samples give index 2, the upper of the two middle values. Averages
            // divide all-time totals by all pages served, while minimum, median and maximum cover
            // only the retained samples.
            sb.append("Minimum: ").append(Math.round(totalTimes.get(0)))
            .append("   Average: ").append(Math.round(_totalProcessingTime / _pagesServed))
            .append("   Median: ").append(Math.round(totalTimes.get(Math.round(totalTimes.size() / 2))))
            .append("   Maximum: ").append(Math.round(totalTimes.get(totalTimes.size() - 1)));
            sb.append("<br />\n");
            sb.append("Database Time in milliseconds:").append("<br />");
            sb.append("\t");
            sb.append("Minimum: ").append(Math.round(dbTimes.get(0)))
            .append("   Average: ").append(Math.round(_totalDBTime / _pagesServed))
            .append("   Median: ").append(Math.round(dbTimes.get(Math.round(dbTimes.size() / 2))))
            .append("   Maximum: ").append(Math.round(dbTimes.get(dbTimes.size() - 1)));
            sb.append("<br />\n");
            sb.append("Active Requests:\t").append(_activeRequests.size());sb.append("<br />\n");
            sb.append(Connections.getCacheInfos());
        } 
        else
            sb.append("No Requests Yet");

        sb.append("<br />\n");
        sb.append("Security:<br />");
              sb.append("\t").append("Total Entries: ").append(Security.getCacheSize())
              .append("   Maximum Entries Allowed: ").append(Security.getMaxEntries());
              sb.append("<br />\n");
        sb.append("Caching Files:<br />");
        // File cache figures appear only when "cache.caching" reads "true" in any letter case; the
        // setting defaults to "false".
        if(ApexConfig.apexConfig().get(AdminManager.getFullName("cache.caching"), "false").equalsIgnoreCase("true"))
        {
                sb.append("\t").append("Total Entries: ").append(CacheManager.getInstance().getCacheSize())
                .append("   Maximum Entries Allowed: ").append(CacheManager.getInstance().getMaxEntries());
        }
        else
        {
        	sb.append("\t").append("Caching file is disabled.");
        }
        sb.append("<br />\n");
        return sb.toString();
    }

    /**
     * Splits milliseconds into days and clock time; for example 90061001 ms gives "1 Days
     * 01:01:01.001".
     */
    public static String formatTime(long elapsedMillis)
    {
        // Days come from whole seconds divided by 86400, hours from total hours minus 24 per day,
        // and minutes and seconds from remainders. For example, 3723500 ms gives "0 Days
        // 01:02:03.500".
        long elapsedSeconds = elapsedMillis / 1000;
        long mills = elapsedMillis % 1000;
        long days = (long)Math.floor(elapsedSeconds/3600/24);
        long hours = ((long)Math.floor(elapsedSeconds/3600)) - (24* days);
        long minutes = (long)Math.floor((elapsedSeconds%3600)/60);
        long seconds = (long)Math.floor(elapsedSeconds%60);
        

        return String.format("%d Days %02d:%02d:%02d.%03d", days, hours, minutes, seconds, mills);
    }

    /** prints the statistics */
    public void print() {
        System.out.println(this);
    }
    
    public void setErrorMaxEntries(int maxEntries)
    {
    	this.ERROR_MAXENTRIES = maxEntries;
    }
    
    public int getErrorMaxEntries()
    {
    	return ERROR_MAXENTRIES;
    }
    

    public void clearErrorMessages()
    {
        synchronized (_errorMessages) {
        	_errorMessages.clear();
        }
    }
    
	    
    public void cacheError(Request req)
    {
    	// A message is kept only when "error.keepErrorMessages" parses as true and the request
    	// reported an error; the setting is read on every call. Trimming removes the oldest
    	// entries until the cap holds, so lowering the cap from 50 to 10 leaves only the 10 newest
    	// after the next kept error.
    	if(Boolean.parseBoolean(ApexConfig.apexConfig().get(AdminManager.getFullName("error.keepErrorMessages"), "false")) && req.getErrorCount() == 1) { 
    		
    	  _errorMessages.add(req.getErrorMessage());

    	  if (_errorMessages.size() > this.getErrorMaxEntries()) 
    	  {
    		  while (_errorMessages.size() > this.getErrorMaxEntries()) 
    		  {
    			  _errorMessages.remove(0);
    		  }
    	  }
    	 
    	}
    }
    
     public void setLogMaxEntries(int maxEntries)
     {
     	this.LOG_MAXENTRIES = maxEntries;
     }
     
     public int getLogMaxEntries()
     {
    	 return LOG_MAXENTRIES;
     }

     public void clearLogging()
     {
         synchronized (_monitorInfo) {
        	 _monitorInfo.clear();
         }
     }
     
     
     public void cacheLogging(Request req, long processingTime)
     {
    	// When "log.logging" is true, the request's DB and processing times are appended to its
    	// monitor buffer and the whole line is stored, for example "DBTime 12 ms ProcessingTime 40
    	// ms " after any earlier values. The oldest lines are dropped beyond the log cap.
    	if(Boolean.parseBoolean(ApexConfig.apexConfig().get(AdminManager.getFullName("log.logging"), "false")) && _monitorInfo != null) {
    	    	req.setMonitorInfo("DBTime " + req.getDBTime() + " ms");
    	    	req.setMonitorInfo("ProcessingTime " + processingTime + " ms");
    	    	_monitorInfo.add(req.getMonitorInfo());      
    	    	if(_monitorInfo.size() > this.getLogMaxEntries())
    	    	{
    	    		while (_monitorInfo.size() > this.getLogMaxEntries())
    	    		{
    	    			_monitorInfo.remove(0);
    	    		}
    	    	}
    	}
     }
    

    /**
     * Passes the current epoch time through formatTime twice a second, 1000 times, so each line
     * shows days since the epoch and the UTC time of day.
     */
    public static void main(String[] args) throws InterruptedException {
        Statistics s = new Statistics();
        for (int i = 0; i < 1000; i++) {
            System.out.println(s.formatTime(System.currentTimeMillis()));
            Thread.sleep(500);
        }
    }

}
