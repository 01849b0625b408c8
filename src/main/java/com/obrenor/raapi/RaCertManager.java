package com.obrenor.raapi;

import com.obrenor.raapi.exception.RaServiceUnavailable;
import com.obrenor.raapi.info.RenewInfo;
import com.obrenor.raapi.info.UserInfo;
import com.obrenor.raapi.result.DownloadCAResult;
import com.obrenor.raapi.result.DownloadCRLResult;
import com.obrenor.raapi.result.OperationResult;
import com.obrenor.raapi.result.PickupResult;
import com.obrenor.raapi.result.QueryResult;
import com.obrenor.raapi.result.RevokeResult;

import java.io.IOException;

/**
 * 证书管理器
 * 
 * 
 */
public interface RaCertManager {

	/**
	 * 添加可用的RA服务器地址与端口
	 * 
	 * @param host
	 * @param port
	 */
	public void addRaService(String host, int port);

	/**
	 * 添加可用的RA服务器地址
	 * 
	 * @param icaUrl
	 */
	public void addRaService(String icaUrl);

	/**
	 * 根据已知的机构编码，产生AWS连接所需的establish
	 * 
	 * @param accountHash
	 */
	public void setAccountHash(String accountHash);

	/**
	 * 根据机构与部门，产生AWS连接所需的establish
	 * 
	 * @param accountOrganization
	 * @param accountOrgUnit
	 */
	public void setAccountHash(String accountOrganization, String accountOrgUnit);

	/**
	 * 得到可用的AWS连接
	 * 
	 * @param timeOut
	 *            超时时间
	 * @throws RaServiceUnavailable
	 */
	public RaConnection getRaConnection(int timeOut) throws RaServiceUnavailable;

	/**
	 * 用户证书申请
	 * 
	 * @param userInfo
	 *            与XML中用户节点的子节点一致
	 * @throws RaServiceUnavailable
	 */
	public OperationResult enrollCert(UserInfo userInfo)
			throws RaServiceUnavailable;

	/**
	 * 用户证书受理
	 * 
	 * @param certPin
	 *            证书密码
	 * @throws RaServiceUnavailable
	 */
	public PickupResult pickupCert(String certPin)
			throws RaServiceUnavailable;

	/**
	 * 设置签名所用证书
	 */
	public void setAdminCertSerialNumber(String adminCertSerialNumber);

	/**
	 * 用户PFX证书产生
	 * 
	 * @param userInfo
	 * @throws RaServiceUnavailable
	 * @throws IOException
	 */
	public PickupResult generatePfx(UserInfo userInfo)
			throws RaServiceUnavailable, IOException;

	/**
	 * 证书更新
	 * 
	 * @param renewInfo
	 * @throws RaServiceUnavailable
	 */
	public OperationResult renewCert(RenewInfo renewInfo)
			throws RaServiceUnavailable;

	/**
	 * 证书吊销
	 * 
	 * @param serialNumber
	 * @param certReqChallenge
	 * @param certRevokeReason
	 * @throws RaServiceUnavailable
	 */
	public RevokeResult revokeCert(String serialNumber, String certReqChallenge,
			String certRevokeReason) throws RaServiceUnavailable;

	/**
	 * 按序列号查询
	 * 
	 * @param serialNumber
	 * @param sqlTemplateFileName
	 *            SQL模板文件名
	 * @throws RaServiceUnavailable
	 */
	public QueryResult queryCertBySerialNumber(String serialNumber,
			String sqlTemplateFileName) throws RaServiceUnavailable;

	/**
	 * 按条件查询，UserInfo中提供除年龄与脚本以外的所有条件，逻辑关系为逻辑与。
	 * 
	 * @param userInfo
	 *            查询条件
	 * @param pageIndex
	 *            查询起始页
	 * @param pageSize
	 *            查询页大小
	 * @param sqlTemplateFileName
	 *            SQL模板文件名
	 * @param nextResultTag
	 *            下一条记录的标识字段
	 * @param totalTag
	 *            记录总数的标识字段
	 * @throws RaServiceUnavailable
	 */

	public QueryResult queryCerts(UserInfo userInfo, int pageIndex,
			int pageSize, String sqlTemplateFileName, String nextResultTag, String totalTag)
			throws RaServiceUnavailable;

	/**
	 * 设置RA服务器通讯超时时间
	 * 
	 * @param timeOut
	 */
	public void setTimeOut(int timeOut);

	/**
	 * 下载根证书
	 * 
	 * @throws RaServiceUnavailable
	 */
	public DownloadCAResult downloadCA() throws RaServiceUnavailable;

	/**
	 * 下载CRL证书
	 * 
	 * @throws RaServiceUnavailable
	 */
	public DownloadCRLResult downloadCRL() throws RaServiceUnavailable;

	public PickupResult pickupCert(String certPin, String certReqChallenge,
			String username) throws RaServiceUnavailable;

}
