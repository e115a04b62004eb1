// LiveService 与 MyDeamonService 互相绑定所用的接口
package com.quaderio.waimai;

interface ProcessService {
    String getServiceName();
}
