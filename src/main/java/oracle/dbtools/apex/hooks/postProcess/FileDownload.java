package oracle.dbtools.apex.hooks.postProcess;

import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.OWAResults;
import oracle.dbtools.apex.hooks.IPostProcessor;
import oracle.dbtools.apex.hooks.IProcessor;

/**
 * Writes a file download to disk without caching; any non-download response is left to the next
 * processor.
 */
public class FileDownload implements IPostProcessor {

	/** If file download, write to disk
	 *  @return {@link STATUS#HANDLED} if file download, {@link STATUS#DECLINED} otherwise
	 */
	@Override
	public STATUS postProcess(ModApexContext ctx, OWAResults results) {
		if (ctx.getOWA().isFileDownload()) {
			// A null name lets downloadFile pick the destination file itself.
			ctx.getOWA().downloadFile(null);
			return STATUS.HANDLED;
		} else {
			return STATUS.DECLINED;
		}
	}

}
