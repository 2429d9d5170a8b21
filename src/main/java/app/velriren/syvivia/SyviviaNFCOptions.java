package app.velriren.syvivia;

import com.syvivia.mobile.android.mtusdk.NFCDataMode;
import com.syvivia.mobile.android.mtusdk.NFCTransactionMode;
import com.syvivia.mobile.android.mtusdk.VASMode;
import com.syvivia.mobile.android.mtusdk.VASProtocol;

import java.util.List;

/**
 * NFC options for card emulation: VAS mode and protocol, ECP frame data,
 * transaction modes and read data mode.
 */
public class SyviviaNFCOptions {
  /**
   * Defaults are single VAS mode, URL protocol and ASCII read mode; ECP frame data and transaction
   * modes stay null until set.
   */
  public VASMode VasMode = VASMode.Single;
  public VASProtocol VasProtocol = VASProtocol.URL;
  public byte[] ECPFrameData = null;
  public List<NFCTransactionMode> TransactionMode = null;
  public NFCDataMode ReadDataMode = NFCDataMode.ASCII;
}
