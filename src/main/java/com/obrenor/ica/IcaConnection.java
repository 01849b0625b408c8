/*
 * Request/reply link to an ICA service: each request sends name/value pairs and returns a status,
 * and close releases the link.
 */
package com.obrenor.ica;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * ICA服务连接
 * 
 */
public interface IcaConnection {

	public long request(Map in, Map out) throws IOException;

	public long request(Map in, Collection out, PipeInteger total, Map sqlOut) throws IOException;

	public void close();
}
