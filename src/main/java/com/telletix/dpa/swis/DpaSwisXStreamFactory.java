/*
 * Supplies an XStream factory by passing a one-element class array holding UserAccountResultVO to
 * the parent class's constructor.
 */
package com.telletix.dpa.swis;

import com.telletix.dpa.orion.service.vo.UserAccountResultVO;
import com.telletix.informationservice.service.soap.StaticSwisXStreamFactory;
import com.telletix.informationservice.service.soap.SwisXStreamFactory;

public class DpaSwisXStreamFactory extends StaticSwisXStreamFactory implements SwisXStreamFactory {

    public DpaSwisXStreamFactory() {
        super(new Class[]{UserAccountResultVO.class});
    }
}
