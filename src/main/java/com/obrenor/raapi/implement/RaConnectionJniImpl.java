/*
 * RaConnection implementation whose two request methods return 0 without touching their arguments
 * and whose close() does nothing.
 */
package com.obrenor.raapi.implement;

import com.obrenor.raapi.RaConnection;
import com.obrenor.raapi.info.PipeInteger;

import java.util.Collection;
import java.util.Properties;

public class RaConnectionJniImpl implements RaConnection {

	public RaConnectionJniImpl() {

	}

	public long request(Properties in, Properties out) {
		return 0;
	}

	public long request(Properties in, Collection out, PipeInteger total,
			Properties sqlOut) {
		return 0;
	}

	public void close() {
	}

}
