/*
 * Exposes the inherited SwisServiceController request handling under the /v3/Json path, adding no
 * handlers of its own.
 */
package com.telletix.dpa.swis.controller;

import com.telletix.informationservice.service.SwisServiceController;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value = "/v3/Json")
public class JSONController extends SwisServiceController {
}
