/*
 * Holds one shared template list and a file watcher built over that same list, with start, stop
 * and running-state calls passed straight to the watcher.
 */
package text2barcode.service;

import java.util.ArrayList;
import java.util.List;

import text2barcode.model.T2bTemplate;
import text2barcode.service.autoprint.WatchFiles;

public class TemplateService {
	
	public final List<T2bTemplate> templates = new ArrayList<>();
	/**
	 * The watcher is given this list object, so both work on the same list.
	 */
	public final WatchFiles watchFiles = new WatchFiles(templates);
	
	private static TemplateService instance;
	private TemplateService() {
	}
	
	public static TemplateService getInstance() {
		
		// The instance is made on the first call, and every later call returns it.
		if(instance == null) {
			instance = new TemplateService();
		}
		return instance;
	}
	
	public void start() {
		watchFiles.start();
	}
	
	public void stop() {
		watchFiles.stop();
	}

	public boolean isRun() {
		return watchFiles.isRun();
	}
}
