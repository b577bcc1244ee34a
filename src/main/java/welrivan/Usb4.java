/*
 * Wraps usb4java's libusb bindings. A lazily created shared context supplies device lists. Each
 * Device briefly opens a handle to record bus, address, port, speed, descriptors and string
 * descriptors. A Pipe then does bulk reads and writes and a class control request on one interface
 * of that device. The context is static, so exit() affects every Usb4 instance. A Pipe uses the
 * Device's own handle field: open() opens the handle and can detach an active kernel driver and
 * claim the interface, and Pipe.close() releases that claim and closes the handle.
 */
package welrivan;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.usb4java.BufferUtils;
import org.usb4java.ConfigDescriptor;
import org.usb4java.Context;
import org.usb4java.DescriptorUtils;
import org.usb4java.DeviceDescriptor;
import org.usb4java.DeviceHandle;
import org.usb4java.DeviceList;
import org.usb4java.EndpointDescriptor;
import org.usb4java.Interface;
import org.usb4java.InterfaceDescriptor;
import org.usb4java.LibUsb;
import org.usb4java.LibUsbException;

public class Usb4 {

  /**
   * Static, so one context is shared by all instances; it is created on first use and cleared by
   * exit().
   */
  static Context _context;
  
  public Context getContext(){
    if ( _context == null ) {
      _context = new Context();
      // Initialises libusb once; later calls return the same context until exit() sets it back to
      // null.
      final int result = LibUsb.init(_context);
      if (result < 0)
        throw new LibUsbException("Unable to initialize libusb", result);
    }
    return _context;    
  }
  
  public ArrayList<Device> getDevices(){
    final DeviceList list = getDeviceList();
    // The list's size is only a capacity hint; devices that cannot be opened are skipped, so the
    // result can be shorter.
    ArrayList<Device> r = new ArrayList<>(list.getSize());
    for ( org.usb4java.Device d : list )
      try {
        // The Device constructor opens a handle, so a device whose open fails throws
        // LibUsbException here and is left out.
        r.add(new Device(d));
      } catch (LibUsbException e) {
        LibUsb.unrefDevice(d); // cannot be opened (rights, root hub): not listed
      }
    LibUsb.freeDeviceList(list, false); // the listed devices keep their reference
    return r;
  }
  
  public Device findByPort(int port){
    final DeviceList list = getDeviceList();
    try {
      // libusb reports port 0 when the port number is unavailable, so findByPort(0) matches the
      // first such device.
      for ( org.usb4java.Device d : list )
        if ( LibUsb.getPortNumber(d) == port )
          return new Device(LibUsb.refDevice(d));
    } finally {
      // Passing true drops the list's own references; a returned device is still valid because
      // refDevice added one beforehand.
      LibUsb.freeDeviceList(list, true);
    }
    return null;
  }
  
  public Device findBySerialNumber(String sn){
    // A null serial returns at once without enumerating; otherwise every openable device is opened
    // briefly to read its strings.
    if ( sn == null ) return null;
    ArrayList<Device> devices = getDevices();
    for ( Device device : devices )
      if ( sn.equals(device.serialNumber) )
        return device;
    return null;
  }
  
  /**
   * After exit(), the next getContext() call initialises a fresh context.
   */
  public void exit(){
    if ( _context != null ){
      LibUsb.exit(_context);
      _context=null;
    }
  }
  
  public static class Device {
    public final int portNumber;
    public final int busNumber;
    public final int address;
    public final String speedName;
    public String manufacturer,product,serialNumber;
    public final org.usb4java.Device device ;
    public final DeviceDescriptor deviceDescriptor= new DeviceDescriptor();
    public final ConfigDescriptor configDescriptor= new ConfigDescriptor();
    /**
     * Null whenever no handle is open; Pipe methods read this field directly, so they need it to
     * be open.
     */
    private DeviceHandle _handle   ;
    
    public Device(org.usb4java.Device device){
      this.device = device;
      // Opened first because reading string descriptors needs a handle; a failure here throws out
      // of the constructor.
      openHandle();
      address = LibUsb.getDeviceAddress(device);
      busNumber = LibUsb.getBusNumber(device);
      portNumber = LibUsb.getPortNumber(device);
      speedName = DescriptorUtils.getSpeedName(LibUsb.getDeviceSpeed(device));
      LibUsb.getDeviceDescriptor(device, deviceDescriptor);
      // Only configuration index 0 is read, and only when the device reports at least one
      // configuration.
      if ( deviceDescriptor.bNumConfigurations() > 0 ) {
        byte configuration = 0;
        LibUsb.getConfigDescriptor(device, configuration, configDescriptor);
      }
      manufacturer = LibUsb.getStringDescriptor(_handle, deviceDescriptor.iManufacturer());
      product = LibUsb.getStringDescriptor(_handle, deviceDescriptor.iProduct());
      serialNumber = LibUsb.getStringDescriptor(_handle, deviceDescriptor.iSerialNumber());
      // Closed again so a Device keeps no open handle after construction.
      closeHandle();
    }
    
    public String toString(){
      // The device descriptor dump uses the handle to resolve its string indexes, so it is opened
      // for the duration.
      openHandle();
      final StringBuilder r = new StringBuilder();
      // For example, bus 1 and address 7 give "Device 001/007".
      r.append(String.format("Device %03d/%03d", busNumber, address));
      if ( portNumber != 0) 
        r.append("\nConnected to port: ").append(portNumber);
      r.append("\nSpeed: ").append(speedName);
      r.append("\n").append(deviceDescriptor.dump(_handle));
      // The multiline anchor inserts two spaces at each line start, indenting the configuration
      // dump beneath the device dump.
      r.append("\n").append(configDescriptor.dump().replaceAll("(?m)^", "  "));
      closeHandle();
      return r.toString();
    }
    
    public Interface[] interfaces(){
      return configDescriptor.iface();
    }
    
    public Interface getInterface(int n){
      Interface[] interfaces = interfaces(); 
      // An index past the end returns null; a negative index throws
      // ArrayIndexOutOfBoundsException.
      return (n< interfaces.length)?interfaces[n]:null;
    } 
    
    public Interface getDefaultInterface(){
      return getInterface(0);
    } 
    
    public InterfaceDescriptor[] getInterfaceAltSetting(int n){
      Interface inter = getInterface(n); 
      return (inter==null)?null:inter.altsetting();
    } 
    
    public InterfaceDescriptor getInterfaceSetting(int n){
      InterfaceDescriptor[] als = getInterfaceAltSetting(n); 
      // Returns only the first alternate setting; null covers a missing interface and an empty
      // setting list.
      return (als==null||als.length==0)?null:als[0];
    } 
    
    public EndpointDescriptor[] getEndpointsInterface(InterfaceDescriptor interdesc){
      return (interdesc == null)?null:interdesc.endpoint();
    }
    
    public EndpointDescriptor[] getEndpointsInterface(int n){
      return getEndpointsInterface( getInterfaceSetting(n) );
    }
    
    public byte bInterfaceClass(int n){
      // Throws NullPointerException when interface n has no setting.
      return getInterfaceSetting(n).bInterfaceClass();
    }

    public DeviceHandle openHandle(){
      // Idempotent: an already open handle is returned as is.
      if ( _handle == null ){
        _handle = new DeviceHandle();
        int result = LibUsb.open(this.device, this._handle);
        if (result != LibUsb.SUCCESS)
          throw new LibUsbException("Unable to open USB device", result);
      }
      return _handle;
    }

    public void closeHandle(){
      if ( _handle!=null ) LibUsb.close(_handle);
      _handle = null ;
    }
    
    public Pipe open(int inter,boolean claim) {
      openHandle() ;
      InterfaceDescriptor i = getInterfaceSetting(inter);
      if ( i == null )
        throw new RuntimeException("Interface " + inter + " Not found");
      EndpointDescriptor[] eds = getEndpointsInterface(i);
      if ( eds == null )
        throw new RuntimeException("Endpoints Not found");
      Pipe r = new Pipe(this);
      // Bit 0x80 marks direction; for example, address 0x81 is stored as IN and 0x02 as OUT. With
      // several endpoints per direction, the last one listed wins.
      for ( EndpointDescriptor ed : eds )
        if ( (ed.bEndpointAddress() & LibUsb.ENDPOINT_IN) != 0 ) r.in_endpoint = ed.bEndpointAddress();
        else r.out_endpoint = ed.bEndpointAddress();
      // Without claiming, inter stays -1, so close() only closes the handle.
      if ( claim ){
        // The kernel driver is detached first because libusb cannot claim an interface a kernel
        // driver holds.
        if ( r.isDetach(inter) ) r.detach(inter);
        r.claimInterface(inter);
      }
      return r;
    }
    
    public Pipe open(int inter) {
      return open(inter, true);
    }
    
    public Pipe open() {
      return open(0);
    }
  }

  public static class Pipe implements Closeable {
    public final Device d ;
    /**
     * -1 means no interface is claimed; close() releases only when this is non-negative.
     */
    public int           inter     = -1;
    public byte        in_endpoint   ;
    public byte        out_endpoint  ;
    /**
     * Milliseconds applied to each transfer; libusb treats 0 as no timeout.
     */
    public long        timeout   = 5000 ;
    
    private Pipe( Device d ) {
      this.d = d ;
    }
    
    /**
     * libusb returns 1 for active, 0 for inactive and a negative code on error, so errors read as
     * false.
     */
    public boolean isDetach(int inter) { return LibUsb.kernelDriverActive(d._handle, inter) == 1; }
    
    public void detach(int inter) {
      int result = LibUsb.detachKernelDriver(d._handle, inter);
      if (result != LibUsb.SUCCESS)
        throw new LibUsbException("Unable to disconnect the kernel driver"
                + " [" + LibUsb.errorName(result) + "]", result);
    }
    
    public void claimInterface(int inter) {
      // Recorded before the claim is attempted, so close() tries a release even if the claim
      // failed.
      this.inter = inter ;
      final int result = LibUsb.claimInterface(d._handle, inter);
      if (result != LibUsb.SUCCESS)
        throw new LibUsbException("Unable to claim interface"
                + " [" + LibUsb.errorName(result) + "]", result);
    }
    
    public void releaseInterface(int inter) {
      final int result = LibUsb.releaseInterface(d._handle, inter);
      if (result != LibUsb.SUCCESS)
        throw new LibUsbException("Unable to release interface", result);
    }
    
    public int transfered( ByteBuffer buffer ) {
      // Combines class type, interface recipient and host-to-device direction into the request
      // type byte; a negative result is a libusb error code, otherwise the byte count sent.
      int requestType = (byte) (LibUsb.REQUEST_TYPE_CLASS
              | LibUsb.RECIPIENT_INTERFACE | LibUsb.ENDPOINT_OUT);
      int request = (byte) 0x09;
      short value = 2;
      short index = 0x1;
      int transfered = LibUsb.controlTransfer(d._handle, (byte) requestType, (byte) request, value,
              index, buffer, timeout);
        if (transfered < 0)
          throw new LibUsbException("Control transfer failed", transfered);
      return transfered;
    }
    
    public int write( ByteBuffer buffer ) {
      // libusb writes the byte count into this direct IntBuffer; it can be less than the bytes
      // offered if the transfer stops early.
      IntBuffer transferred = BufferUtils.allocateIntBuffer();
      int result = LibUsb.bulkTransfer(d._handle, out_endpoint, buffer
              , transferred, timeout);
        if (result != LibUsb.SUCCESS)
          throw new LibUsbException("Unable to send data", result);
      return transferred.get();
    }
    
    public int write( CharSequence cs ) { return write(bufferOf(cs)) ; }
    
    public int read( ByteBuffer buffer ) {
      IntBuffer transferred = BufferUtils.allocateIntBuffer();
      // Blocks until data arrives, the timeout passes or an error occurs; a timeout throws
      // LibUsbException.
      int result = LibUsb.bulkTransfer(d._handle, in_endpoint, buffer, transferred, timeout);
        if (result != LibUsb.SUCCESS)
          throw new LibUsbException("Unable to read data", result);
      return transferred.get() ;
    }
    
    public ByteBuffer read( int size ) {
      // Little-endian ordering only affects later multi-byte getters on the returned buffer; the
      // received count is not returned.
      ByteBuffer buffer = BufferUtils.allocateByteBuffer(size).order(java.nio.ByteOrder.LITTLE_ENDIAN);
      read(buffer);
      return buffer;
    }
    
    public static ByteBuffer bufferOf( CharSequence cs ){
      // Each char keeps only its low 8 bits, so 'A' (0x41) becomes 0x41 and characters above 0xFF
      // lose their high byte.
      ByteBuffer buffer = ByteBuffer.allocateDirect(cs.length());
      for ( int i = 0 ; i< cs.length() ; i++ )
          buffer.put((byte)cs.charAt(i));
      // Rewinding resets the position to 0 so a transfer sends the whole string.
      buffer.rewind();
      return buffer;
    }
    
    public static ByteBuffer bufferOf( byte[] array ){
      ByteBuffer buffer = BufferUtils.allocateByteBuffer(array.length);
      buffer.put(array);
      return buffer;
    }
    
    public static ByteBuffer bufferOf( File file ) throws IOException{
      // Reads the whole file into memory before copying it into a direct buffer.
      return bufferOf ( FileUtils.readFileToByteArray(file) ) ;
    }
    
    public void close() {
      // Releases the interface only when one was claimed, then closes the handle shared with the
      // Device.
      if ( this.inter > -1 ) releaseInterface(inter);
      d.closeHandle() ; 
    }

  }
  
  /**
   * The caller owns the returned list and must free it with LibUsb.freeDeviceList.
   */
  public DeviceList getDeviceList(){
    DeviceList list      = new DeviceList();
    int result = LibUsb.getDeviceList(getContext(), list);
    if (result < 0)
      throw new LibUsbException("Unable to get device list", result);
    return list ;
  }
  
  /**
   * A match is returned with an extra reference that the caller must release with unrefDevice;
   * null means no match.
   */
  public org.usb4java.Device findDevice(short vendorId, short productId) {
    final DeviceList list = getDeviceList();
    try {
      for (org.usb4java.Device device : list) {
        DeviceDescriptor descriptor = new DeviceDescriptor();
        int result = LibUsb.getDeviceDescriptor(device, descriptor);
        // A descriptor read failure aborts the whole search, though the finally block still frees
        // the list.
        if (result != LibUsb.SUCCESS) throw new LibUsbException(
          "Unable to read device descriptor", result);

        if (descriptor.idVendor() == vendorId && descriptor.idProduct() == productId)
          return LibUsb.refDevice(device);
      }

    }
    finally {
      LibUsb.freeDeviceList(list, true);
    }
    return null;
  }


  public static void main(String[] args) {
    // Prints location and string fields for each device this process can open; no exit() is called
    // before returning.
    Usb4 m = new Usb4() ;

    ArrayList<Device> devices = m.getDevices();
    for (Device device : devices) {
      System.out.println("portNumber:" + device.portNumber);
      System.out.println("busNumber:" + device.busNumber);
      System.out.println("address:" + device.address);
      System.out.println("manufacturer:" + device.manufacturer);
      System.out.println("serialNumber:" + device.serialNumber);
      System.out.println("-----------");
    }
  }
 
}
