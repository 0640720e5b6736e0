/*
 * Keeps one manager per name in a static registry. Each manager runs its checks in one
 * synchronized pass and records where the run stopped in three fields that the getters read back.
 * Registry access locks the class, while add, runcheck and the getters lock the manager, so a run
 * and an add never interleave.
 */
package com.brireria.selftest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A named list of self-test checks, run in the order they were added. A skipped check (runcheck returns false) is
 * passed over; the first check whose message is not "ok" stops the run and is reported by its step (from 1), name
 * and message. When every check passes, the step is the number of checks, the name is the manager's and the
 * message is "ok".
 */
public class SelfTestManager {
	private static final Logger log = Logger.getLogger(SelfTestManager.class);
	/**
	 * Entries are never removed, so a name keeps the same manager, with every check added to it,
	 * for later runs.
	 */
	private static final HashMap<String, SelfTestManager> instances = new HashMap<String, SelfTestManager>();

	private final String managerName;
	private final List<SelfTestCheck> checks = new ArrayList<SelfTestCheck>();
	/**
	 * Until the first run, the step is 0 and the name and message are null.
	 */
	private int checkstep;
	private String checkname;
	private String checkmessage;

	private SelfTestManager(String name) {
		this.managerName = name;
	}

	public static synchronized SelfTestManager getInstance(String name) {
		SelfTestManager manager = instances.get(name);
		if (manager == null) {
			manager = new SelfTestManager(name);
			instances.put(name, manager);
		}
		return manager;
	}

	public synchronized void add(SelfTestCheck check) {
		checks.add(check);
	}

	/**
	 * Returns true when every check passed or was skipped. A check that throws fails with the exception as its
	 * message; a check that sets no message fails with a null message.
	 */
	public synchronized boolean runcheck(HashMap<String, String> parameter) {
		for (int i = 0; i < checks.size(); i++) {
			SelfTestCheck check = checks.get(i);
			// Cleared first so that a message left by the previous run can't count as a pass; "ok"
			// is compared case-sensitively.
			check.setMessage(null);
			boolean done;
			try {
				done = check.runcheck(parameter);
			} catch (Exception e) {
				log.warn(managerName + " self-test step " + (i + 1) + " (" + check.getName() + ") failed", e);
				check.setMessage("fail " + e);
				// Forces the failure branch below, because a message starting with "fail " is
				// never "ok".
				done = true;
			} finally {
				check.finish();
			}
			if (done && !"ok".equals(check.getMessage())) {
				checkstep = i + 1;
				checkname = check.getName();
				checkmessage = check.getMessage();
				return false;
			}
		}
		// Example: three checks that all pass or are skipped give step 3, and an empty list gives
		// step 0 with "ok".
		checkstep = checks.size();
		checkname = managerName;
		checkmessage = "ok";
		return true;
	}

	public synchronized int getCheckstep() {
		return checkstep;
	}

	public synchronized String getCheckmessage() {
		return checkmessage;
	}

	/**
	 * Returns the name the last run reported: the failing check's, or the manager's after a full
	 * pass.
	 */
	public synchronized String getName() {
		return checkname;
	}
}
