/*
 * Encodes and decodes a DER SEQUENCE of certificate fields in a fixed order: an optional version,
 * six required fields, then three optional tagged fields. encode gathers the present fields into a
 * content buffer tagged with the sequence tag and writes its bytes out. decodeContent reads the
 * same order from a byte array, returning the offset it reached and stopping at the first required
 * field that fails to decode. Probe flags persist on the instance, so across calls each optional
 * field's tag is examined at most once, and finishDecode runs only after all three have been
 * probed.
 */
package ZenlaRo;

/**
 * 48 is the DER SEQUENCE tag (0x30). 160, 129, 130 and 163 are the context-specific tags [0] to
 * [3] for version and issuerUniqueId to extensions, which are optional. serialNumber to
 * subjectPublicKeyInfo are required, in this order.
 */
class TransformChain extends EncodedElement {
   ExplicitTaggedElement version = new ExplicitTaggedElement(160);
   SerialNumberElement serialNumber = new SerialNumberElement();
   AlgorithmElement signatureAlgorithm = new AlgorithmElement();
   NameElement issuer = new NameElement();
   ValidityElement validity = new ValidityElement();
   NameElement subject = new NameElement();
   PublicKeyInfoElement subjectPublicKeyInfo = new PublicKeyInfoElement();
   OptionalTaggedElement issuerUniqueId = new OptionalTaggedElement();
   OptionalTaggedElement subjectUniqueId = new OptionalTaggedElement();
   OptionalTaggedElement extensions = new OptionalTaggedElement();
   /**
    * Set once an optional field's tag has been examined at its position, whether or not it
    * matched; nothing here resets them.
    */
   private boolean issuerUniqueIdProbed = false;
   private boolean subjectUniqueIdProbed = false;
   private boolean extensionsProbed = false;

   public TransformChain() {
      // issuerUniqueId to extensions start absent. Decoding marks them present only when their tag
      // is found.
      this.tag = 48;
      this.issuerUniqueId.setTag(129);
      this.subjectUniqueId.setTag(130);
      this.extensions.setTag(163);
      this.issuerUniqueId.setPresent(false);
      this.subjectUniqueId.setPresent(false);
      this.extensions.setPresent(false);
      this.version.value = new IntegerElement();
   }

   @Override
   public void encode(EncodingBuffer out) throws EncodingException {
      EncodingBuffer content = new EncodingBuffer();
      // version is written only when marked present; the six required fields follow
      // unconditionally.
      if (this.version.present) {
         this.version.encode(content);
      }

      this.serialNumber.encode(content);
      this.signatureAlgorithm.encode(content);
      this.issuer.encode(content);
      this.validity.encode(content);
      this.subject.encode(content);
      this.subjectPublicKeyInfo.encode(content);
      content.setOuterTag(this.tag);
      if (this.issuerUniqueId.isPresent()) {
         // The tag is set again on every encode, restoring 129 even if it was changed after
         // construction; the same holds for 130 and 163 below.
         this.issuerUniqueId.setTag(129);
         this.issuerUniqueId.encode(content);
      }

      if (this.subjectUniqueId.isPresent()) {
         this.subjectUniqueId.setTag(130);
         this.subjectUniqueId.encode(content);
      }

      if (this.extensions.isPresent()) {
         this.extensions.setTag(163);
         this.extensions.encode(content);
      }

      out.write(content.toByteArray());
   }

   @Override
   protected int decodeContent(byte[] data, int offset) {
      // At or past the end of data nothing is read and the offset comes back unchanged.
      if (offset >= data.length) {
         return offset;
      } else {
         // version is optional. It is read only if [0] is the next tag; otherwise it is marked
         // absent unless an earlier decode already filled it.
         if (readTag(data, offset) == 160) {
            offset = this.version.decode(data, offset);
         } else if (!this.version.decoded) {
            this.version.setPresent(false);
         }

         // Each required field must decode before the next is tried; a failure returns the offset
         // where it stopped and leaves later fields untouched.
         offset = this.serialNumber.decode(data, offset);
         if (!this.serialNumber.decoded) {
            return offset;
         } else {
            offset = this.signatureAlgorithm.decode(data, offset);
            if (!this.signatureAlgorithm.decoded) {
               return offset;
            } else {
               offset = this.issuer.decode(data, offset);
               if (!this.issuer.decoded) {
                  return offset;
               } else {
                  offset = this.validity.decode(data, offset);
                  if (!this.validity.decoded) {
                     return offset;
                  } else {
                     offset = this.subject.decode(data, offset);
                     if (!this.subject.decoded) {
                        return offset;
                     } else {
                        offset = this.subjectPublicKeyInfo.decode(data, offset);
                        if (!this.subjectPublicKeyInfo.decoded) {
                           return offset;
                        } else {
                           // If data ends right after subjectPublicKeyInfo, the method returns
                           // before probing, so the optional fields stay unprobed and finishDecode
                           // is not reached on this call.
                           if (!this.issuerUniqueIdProbed) {
                              if (offset >= data.length) {
                                 return offset;
                              }

                              this.probeIssuerUniqueId(data, offset);
                           }

                           // Only a present field is decoded; an absent one consumes no bytes, so
                           // the next probe looks at the same offset.
                           if (this.issuerUniqueId.isPresent()) {
                              offset = this.issuerUniqueId.decode(data, offset);
                           }

                           if (!this.subjectUniqueIdProbed) {
                              if (offset >= data.length) {
                                 return offset;
                              }

                              this.probeSubjectUniqueId(data, offset);
                           }

                           if (this.subjectUniqueId.isPresent()) {
                              offset = this.subjectUniqueId.decode(data, offset);
                           }

                           if (!this.extensionsProbed) {
                              if (offset >= data.length) {
                                 return offset;
                              }

                              this.probeExtensions(data, offset);
                           }

                           if (this.extensions.isPresent()) {
                              offset = this.extensions.decode(data, offset);
                           }

                           // Reached only when all three optional tags were probed, on this call
                           // or an earlier one.
                           return this.finishDecode(data, offset);
                        }
                     }
                  }
               }
            }
         }
      }
   }

   private void probeIssuerUniqueId(byte[] data, int offset) {
      // A match only ever sets present to true; a mismatch leaves the false set in the
      // constructor.
      if (readTag(data, offset) == 129) {
         this.issuerUniqueId.setPresent(true);
      }

      // Marked probed either way, so later calls skip this check.
      this.issuerUniqueIdProbed = true;
   }

   private void probeSubjectUniqueId(byte[] data, int offset) {
      if (readTag(data, offset) == 130) {
         this.subjectUniqueId.setPresent(true);
      }

      this.subjectUniqueIdProbed = true;
   }

   private void probeExtensions(byte[] data, int offset) {
      if (readTag(data, offset) == 163) {
         this.extensions.setPresent(true);
      }

      this.extensionsProbed = true;
   }
}
