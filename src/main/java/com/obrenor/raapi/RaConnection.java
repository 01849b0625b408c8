/*
 * Connection to an RA server. request sends request properties and fills response properties,
 * returning a long. close releases the connection.
 */
package com.obrenor.raapi;

import com.obrenor.raapi.info.PipeInteger;

import java.io.IOException;
import java.util.Collection;
import java.util.Properties;

/**
 * RA服务器连接
 * 
 * 
 */
public interface RaConnection {

	public long request(Properties requestInfo, Properties responseInfo)
			throws IOException;

	public long request(Properties requestInfo, Collection pipeValues,
			PipeInteger pipeCount, Properties responseInfo) throws IOException;

	public void close();

}
