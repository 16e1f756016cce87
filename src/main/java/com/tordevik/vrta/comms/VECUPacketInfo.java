/*
 * Holds the shared constants and header fields for VECU messages; the socket client writes the
 * magic value into every outgoing header and caps content at the data maximum.
 */
package com.tordevik.vrta.comms;

class VECUPacketInfo {

    public static final int VECUMessageMagicValue = 0x694A;
    /**
     * Outgoing content longer than this is cut to this many bytes, and a chunked read keeps
     * requesting parts while each one is exactly this long.
     */
    public static final int VECUMaxData = 60000;
  
    public static final class VECUMsgHeader implements Cloneable {
		public int Type;
		public int Magic;
		public int Device;
		public int Id;
		public long Time; // not valid for send
		public int Err; // valid for recv only
		public int ContentLength;

        @Override
        public VECUMsgHeader clone() throws CloneNotSupportedException {
            super.clone();
            // All fields are primitives, so copying them into a new header gives a copy whose
            // changes never reach the original.
            VECUMsgHeader varCopy = new VECUMsgHeader();
      
            varCopy.Type = this.Type;
            varCopy.Magic = this.Magic;
            varCopy.Device = this.Device;
            varCopy.Id = this.Id;
            varCopy.Err = this.Err;
            varCopy.ContentLength = this.ContentLength;
            varCopy.Time = this.Time;
            return varCopy;
        }
    }
}
