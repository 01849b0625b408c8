package com.obrenor.raapi;

import com.obrenor.raapi.implement.RaCertManagerImpl;
import com.obrenor.raapi.implement.RaConnectionImpl;
import com.obrenor.raapi.implement.RaConnectionJniImpl;

import java.io.IOException;
import java.net.UnknownHostException;

public class RaFactory {
	/**
	 * 根据机构与部门，产生AWS连接所需的establish
	 * 
	 * @param accountOrganization
	 * @param accountOrgUnit
	 */
	public static RaCertManager getRaCertManager(String accountOrganization,
			String accountOrgUnit) {
		RaCertManagerImpl raCertManagerImpl = new RaCertManagerImpl();
		raCertManagerImpl.setAccountHash(accountOrganization, accountOrgUnit);
		return raCertManagerImpl;
	}

	/**
	 * 根据已知的机构编码，产生AWS连接所需的establish
	 * 
	 * @param accountHash
	 */
	public static RaCertManager getRaCertManager(String accountHash) {
		RaCertManagerImpl raCertManagerImpl = new RaCertManagerImpl();
		raCertManagerImpl.setAccountHash(accountHash);
		return raCertManagerImpl;
	}

	/**
	 * 根据机构 产生AWS连接所需的establish 及RA地址
	 * 
	 * @param accountHash
	 * @param raHost
	 * @param raPort
	 */
	public static RaCertManager getRaCertManager(String accountHash,
			String raHost, int raPort) {
		RaCertManagerImpl raCertManagerImpl = new RaCertManagerImpl();
		raCertManagerImpl.setAccountHash(accountHash);
		raCertManagerImpl.addRaService(raHost, raPort);
		return raCertManagerImpl;
	}

	/**
	 * 建立并返回到指定地址和端口的连接
	 * 
	 * @param host
	 *            服务器地址
	 * @param port
	 *            端口
	 * @param timeOut
	 *            超时时间
	 * @return 通讯接口
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	public static synchronized RaConnection getConnection(String host,
			int port, int timeOut) throws UnknownHostException, IOException {

		return new RaConnectionImpl(host, port, timeOut);
	}

	/**
	 * 建立并返回到指定地址的连接
	 * 
	 * @param icaUrl
	 *            http://服务器地址:端口/虚拟目录/ICA通讯接口服务的文件名
	 * @return 通讯接口
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	public static synchronized RaConnection getConnection(String icaUrl)
			throws UnknownHostException, IOException {

		return new RaConnectionImpl(icaUrl);
	}

	public static synchronized RaConnection getConnection()
			throws UnknownHostException, IOException {

		return new RaConnectionJniImpl();

	}
}
