/*
 * Sends bridge usage statistics through the inherited StatService, tagging each one with the
 * bridge-control category and an empty third argument, and identifies the machine by its hardware
 * ID.
 */
package com.prirarix.pctool.toolkit.bridge.service;

import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.util.hardware.HardwareUtils;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class BridgeStatService extends StatService {


   public void hints(String statId, String statName) {
      func("bridge-control", statId, "", statName);
   }

   @Override
   protected String getMachineUuid() {
      return HardwareUtils.getHardware().getHardwareId().toString();
   }
}
