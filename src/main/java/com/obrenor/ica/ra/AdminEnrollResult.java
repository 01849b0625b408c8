package com.obrenor.ica.ra;

import com.obrenor.raapi.result.PickupResult;

/**
 * 先在ICA申请证书，然后在RA受理证书而产生的结果。
 * 
 * 
 */
public class AdminEnrollResult extends PickupResult {

}
