/*
 * Holds the per-request values that Statistics reads when the request finishes. The caller sets
 * the database time, a file-download flag and an error, and each flag is stored as a 0 or 1 count
 * so totals can be summed directly. Bytes written and elapsed time are read live from the
 * ModApexContext.
 */
package oracle.dbtools.apex.statistics;

import java.util.Date;

import oracle.dbtools.apex.ModApexContext;

public class Request
{
	private ModApexContext _ctx;
	private long _execTime;
	private int _file = 0;
	private int _errCount = 0;
	private ErrorMessage _err;
	private StringBuilder _monitorInfo = null;
	
	public Request(ModApexContext modApexContext)
	{
		_ctx = modApexContext;
	}

	public void setDBTime(long time)
	{
		_execTime = time;
	}

	public long getDBTime()
	{
		return _execTime;
	}

	public double getBytesWritten()
	{
		return _ctx.getBytesWritten();
	}

	/**
	 * This is computed at call time from the context's start, so later calls return larger values.
	 * Statistics reads it once per request.
	 */
	public long getElapsedTime()
	{
		return System.currentTimeMillis() - _ctx.getStartTime();
	}

	public void setFile(boolean file)
	{
		_file = file ? 1 : 0;
	}

	public int getFile()
	{
		return _file;
	}

	public void setError(boolean err, String msg, Date date)
	{
		_errCount = err ? 1 : 0;
		_err = new ErrorMessage(msg, date);
	}

	public int getErrorCount()
	{
		return _errCount;
	}

	public ErrorMessage getErrorMessage()
	{
		return _err;
	}
	
    /**
     * The buffer is created lazily, and each value is appended followed by a space, so repeated
     * calls build one space-separated line.
     */
    public void setMonitorInfo(Object value) {
    	if (_monitorInfo == null)
    	{ _monitorInfo = new StringBuilder();
    	}
        _monitorInfo.append(value).append(" ");
    }
    
    public String getMonitorInfo()
    {
      return _monitorInfo.toString();
    }

}
