package ZenlaRo;

/**
 * 48 is the DER SEQUENCE tag (0x30). 160, 129, 130 and 163 are the context-specific tags [0] to
 * [3] for filter1 and filter8 to filter10, which are optional. filter2 to filter7 are required, in
 * this order.
 */
class TransformChain extends EncodedElement {
   ExplicitTaggedElement filter1 = new ExplicitTaggedElement(160);
   SerialNumberElement filter2 = new SerialNumberElement();
   AlgorithmElement filter3 = new AlgorithmElement();
   NameElement filter4 = new NameElement();
   ValidityElement filter5 = new ValidityElement();
   NameElement filter6 = new NameElement();
   PublicKeyInfoElement filter7 = new PublicKeyInfoElement();
   OptionalTaggedElement filter8 = new OptionalTaggedElement();
   OptionalTaggedElement filter9 = new OptionalTaggedElement();
   OptionalTaggedElement filter10 = new OptionalTaggedElement();
   private boolean boolArrayUsed = false;
   private boolean boolArrayIsPrimitive = false;
   private boolean boolArrayIsFlag = false;

   public TransformChain() {
      // filter8 to filter10 start absent. Decoding marks them present only when their tag is
      // found.
      this.tag = 48;
      this.filter8.setTag(129);
      this.filter9.setTag(130);
      this.filter10.setTag(163);
      this.filter8.setPresent(false);
      this.filter9.setPresent(false);
      this.filter10.setPresent(false);
      this.filter1.value = new IntegerElement();
   }

   @Override
   public void encode(EncodingBuffer out) throws EncodingException {
      EncodingBuffer content = new EncodingBuffer();
      if (this.filter1.present) {
         this.filter1.encode(content);
      }

      this.filter2.encode(content);
      this.filter3.encode(content);
      this.filter4.encode(content);
      this.filter5.encode(content);
      this.filter6.encode(content);
      this.filter7.encode(content);
      content.setOuterTag(this.tag);
      if (this.filter8.isPresent()) {
         // Tags are set again before each optional element is written, so [1], [2] and [3] always
         // go out in that order.
         this.filter8.setTag(129);
         this.filter8.encode(content);
      }

      if (this.filter9.isPresent()) {
         this.filter9.setTag(130);
         this.filter9.encode(content);
      }

      if (this.filter10.isPresent()) {
         this.filter10.setTag(163);
         this.filter10.encode(content);
      }

      out.write(content.toByteArray());
   }

   @Override
   protected int decodeContent(byte[] data, int offset) {
      if (offset >= data.length) {
         return offset;
      } else {
         // filter1 is optional. It is read only if [0] is the next tag; otherwise it is marked
         // absent unless an earlier decode already filled it.
         if (readTag(data, offset) == 160) {
            offset = this.filter1.decode(data, offset);
         } else if (!this.filter1.decoded) {
            this.filter1.setPresent(false);
         }

         // Each required element must decode before the next one is tried. On the first failure
         // the offset reached so far is returned.
         offset = this.filter2.decode(data, offset);
         if (!this.filter2.decoded) {
            return offset;
         } else {
            offset = this.filter3.decode(data, offset);
            if (!this.filter3.decoded) {
               return offset;
            } else {
               offset = this.filter4.decode(data, offset);
               if (!this.filter4.decoded) {
                  return offset;
               } else {
                  offset = this.filter5.decode(data, offset);
                  if (!this.filter5.decoded) {
                     return offset;
                  } else {
                     offset = this.filter6.decode(data, offset);
                     if (!this.filter6.decoded) {
                        return offset;
                     } else {
                        offset = this.filter7.decode(data, offset);
                        if (!this.filter7.decoded) {
                           return offset;
                        } else {
                           // Each optional tag is probed at most once per instance, and only while
                           // bytes remain. The probes look at the current offset only, so the tags
                           // must appear as [1], [2], [3].
                           if (!this.boolArrayUsed) {
                              if (offset >= data.length) {
                                 return offset;
                              }

                              this.checkFlag161(data, offset);
                           }

                           if (this.filter8.isPresent()) {
                              offset = this.filter8.decode(data, offset);
                           }

                           if (!this.boolArrayIsPrimitive) {
                              if (offset >= data.length) {
                                 return offset;
                              }

                              this.checkFlag162(data, offset);
                           }

                           if (this.filter9.isPresent()) {
                              offset = this.filter9.decode(data, offset);
                           }

                           if (!this.boolArrayIsFlag) {
                              if (offset >= data.length) {
                                 return offset;
                              }

                              this.checkFlag163(data, offset);
                           }

                           if (this.filter10.isPresent()) {
                              offset = this.filter10.decode(data, offset);
                           }

                           return this.finishDecode(data, offset);
                        }
                     }
                  }
               }
            }
         }
      }
   }

   private void checkFlag161(byte[] data, int offset) {
      if (readTag(data, offset) == 129) {
         this.filter8.setPresent(true);
      }

      this.boolArrayUsed = true;
   }

   private void checkFlag162(byte[] data, int offset) {
      if (readTag(data, offset) == 130) {
         this.filter9.setPresent(true);
      }

      this.boolArrayIsPrimitive = true;
   }

   private void checkFlag163(byte[] data, int offset) {
      if (readTag(data, offset) == 163) {
         this.filter10.setPresent(true);
      }

      this.boolArrayIsFlag = true;
   }
}
