package com.welnemex.bluetooth;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class InternalChromaDeviceMessage {
  private InternalChromaDeviceMessage() {}
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }
  public interface ChromaDeviceOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    /**
     * @return Whether the serial field is set.
     */
    boolean hasSerial();
    /**
     * @return The serial.
     */
    java.lang.String getSerial();
    /**
     * @return The bytes for serial.
     */
    com.google.protobuf.ByteString
        getSerialBytes();

    /**
     * @return Whether the chromaModel field is set.
     */
    boolean hasChromaModel();
    /**
     * @return The chromaModel.
     */
    java.lang.String getChromaModel();
    /**
     * @return The bytes for chromaModel.
     */
    com.google.protobuf.ByteString
        getChromaModelBytes();

    /**
     * @return Whether the updatedAt field is set.
     */
    boolean hasUpdatedAt();
    /**
     * @return The updatedAt.
     */
    int getUpdatedAt();

    java.util.List<com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration> 
        getCalibrationsList();
    com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration getCalibrations(int index);
    int getCalibrationsCount();
  }
  public static final class ChromaDevice extends
      com.google.protobuf.GeneratedMessageLite<
          ChromaDevice, ChromaDevice.Builder> implements
      ChromaDeviceOrBuilder {
    private ChromaDevice() {
      serial_ = "";
      chromaModel_ = "";
      calibrations_ = emptyProtobufList();
    }
    private int bitField0_;
    public static final int SERIAL_FIELD_NUMBER = 1;
    private java.lang.String serial_;
    /**
     * @return Whether the serial field is set.
     */
    @java.lang.Override
    public boolean hasSerial() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * @return The serial.
     */
    @java.lang.Override
    public java.lang.String getSerial() {
      return serial_;
    }
    /**
     * @return The bytes for serial.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getSerialBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(serial_);
    }
    /**
     * @param value The serial to set.
     */
    private void setSerial(
        java.lang.String value) {
      value.getClass();
      bitField0_ |= 0x00000001;
      serial_ = value;
    }
    private void clearSerial() {
      bitField0_ = (bitField0_ & ~0x00000001);
      serial_ = getDefaultInstance().getSerial();
    }
    /**
     * @param value The bytes for serial to set.
     */
    private void setSerialBytes(
        com.google.protobuf.ByteString value) {
      serial_ = value.toStringUtf8();
      bitField0_ |= 0x00000001;
    }

    public static final int CHROMA_MODEL_FIELD_NUMBER = 2;
    private java.lang.String chromaModel_;
    /**
     * @return Whether the chromaModel field is set.
     */
    @java.lang.Override
    public boolean hasChromaModel() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * @return The chromaModel.
     */
    @java.lang.Override
    public java.lang.String getChromaModel() {
      return chromaModel_;
    }
    /**
     * @return The bytes for chromaModel.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getChromaModelBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(chromaModel_);
    }
    /**
     * @param value The chromaModel to set.
     */
    private void setChromaModel(
        java.lang.String value) {
      value.getClass();
      bitField0_ |= 0x00000002;
      chromaModel_ = value;
    }
    private void clearChromaModel() {
      bitField0_ = (bitField0_ & ~0x00000002);
      chromaModel_ = getDefaultInstance().getChromaModel();
    }
    /**
     * @param value The bytes for chromaModel to set.
     */
    private void setChromaModelBytes(
        com.google.protobuf.ByteString value) {
      chromaModel_ = value.toStringUtf8();
      bitField0_ |= 0x00000002;
    }

    public static final int UPDATED_AT_FIELD_NUMBER = 3;
    private int updatedAt_;
    /**
     * @return Whether the updatedAt field is set.
     */
    @java.lang.Override
    public boolean hasUpdatedAt() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * @return The updatedAt.
     */
    @java.lang.Override
    public int getUpdatedAt() {
      return updatedAt_;
    }
    /**
     * @param value The updatedAt to set.
     */
    private void setUpdatedAt(int value) {
      bitField0_ |= 0x00000004;
      updatedAt_ = value;
    }
    private void clearUpdatedAt() {
      bitField0_ = (bitField0_ & ~0x00000004);
      updatedAt_ = 0;
    }

    public static final int CALIBRATIONS_FIELD_NUMBER = 5;
    private com.google.protobuf.Internal.ProtobufList<com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration> calibrations_;
    @java.lang.Override
    public java.util.List<com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration> getCalibrationsList() {
      return calibrations_;
    }
    public java.util.List<? extends com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibrationOrBuilder> 
        getCalibrationsOrBuilderList() {
      return calibrations_;
    }
    @java.lang.Override
    public int getCalibrationsCount() {
      return calibrations_.size();
    }
    @java.lang.Override
    public com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration getCalibrations(int index) {
      return calibrations_.get(index);
    }
    public com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibrationOrBuilder getCalibrationsOrBuilder(
        int index) {
      return calibrations_.get(index);
    }
    private void ensureCalibrationsIsMutable() {
      com.google.protobuf.Internal.ProtobufList<com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration> tmp = calibrations_;
      if (!tmp.isModifiable()) {
        calibrations_ =
            com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
       }
    }

    private void setCalibrations(
        int index, com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration value) {
      value.getClass();
      ensureCalibrationsIsMutable();
      calibrations_.set(index, value);
    }
    private void addCalibrations(com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration value) {
      value.getClass();
      ensureCalibrationsIsMutable();
      calibrations_.add(value);
    }
    private void addCalibrations(
        int index, com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration value) {
      value.getClass();
      ensureCalibrationsIsMutable();
      calibrations_.add(index, value);
    }
    private void addAllCalibrations(
        java.lang.Iterable<? extends com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration> values) {
      ensureCalibrationsIsMutable();
      com.google.protobuf.AbstractMessageLite.addAll(
          values, calibrations_);
    }
    private void clearCalibrations() {
      calibrations_ = emptyProtobufList();
    }
    private void removeCalibrations(int index) {
      ensureCalibrationsIsMutable();
      calibrations_.remove(index);
    }

    @java.lang.Override
    protected final java.lang.Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        java.lang.Object arg0, java.lang.Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice();
        }
        case NEW_BUILDER: {
          return new com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.Builder();
        }
        case BUILD_MESSAGE_INFO: {
            java.lang.Object[] objects = new java.lang.Object[] {
              "bitField0_",
              "serial_",
              "chromaModel_",
              "updatedAt_",
              "calibrations_",
              com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.class,
            };
            // Encoded field layout read by the protobuf lite runtime.
            java.lang.String info =
                "\u0001\u0004\u0000\u0001\u0001\u0005\u0004\u0000\u0001\u0000\u0001\u1008\u0000" +
                "\u0002\u1008\u0001\u0003\u1004\u0002\u0005\u001b";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice> parser = PARSER;
          if (parser == null) {
            synchronized (com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice>(
                        DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
      }
      case GET_MEMOIZED_IS_INITIALIZED: {
        return (byte) 1;
      }
      case SET_MEMOIZED_IS_INITIALIZED: {
        return null;
      }
      }
      throw new UnsupportedOperationException();
    }


    private static final com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice DEFAULT_INSTANCE;
    static {
      ChromaDevice defaultInstance = new ChromaDevice();
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        ChromaDevice.class, defaultInstance);
    }

    public static com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice> PARSER;

    public static com.google.protobuf.Parser<com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(ChromaDevice prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static ChromaDevice parseDelimitedFrom(InputStream input) throws IOException {
      return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static ChromaDevice parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static ChromaDevice parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static ChromaDevice parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static ChromaDevice parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static ChromaDevice parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static ChromaDevice parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static ChromaDevice parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static ChromaDevice parseFrom(InputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static ChromaDevice parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static ChromaDevice parseFrom(CodedInputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static ChromaDevice parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public interface ChromaCalibrationOrBuilder extends
        com.google.protobuf.MessageLiteOrBuilder {

      /**
       * @return Whether the dataJson field is set.
       */
      boolean hasDataJson();
      /**
       * @return The dataJson.
       */
      java.lang.String getDataJson();
      /**
       * @return The bytes for dataJson.
       */
      com.google.protobuf.ByteString
          getDataJsonBytes();

      /**
       * @return Whether the priority field is set.
       */
      boolean hasPriority();
      /**
       * @return The priority.
       */
      int getPriority();

      /**
       * @return Whether the calColorSetName field is set.
       */
      boolean hasCalColorSetName();
      /**
       * @return The calColorSetName.
       */
      java.lang.String getCalColorSetName();
      /**
       * @return The bytes for calColorSetName.
       */
      com.google.protobuf.ByteString
          getCalColorSetNameBytes();

      /**
       * @return Whether the calColorSetReferenceDataJson field is set.
       */
      boolean hasCalColorSetReferenceDataJson();
      /**
       * @return The calColorSetReferenceDataJson.
       */
      java.lang.String getCalColorSetReferenceDataJson();
      /**
       * @return The bytes for calColorSetReferenceDataJson.
       */
      com.google.protobuf.ByteString
          getCalColorSetReferenceDataJsonBytes();

      /**
       * @return Whether the batch field is set.
       */
      boolean hasBatch();
      /**
       * @return The batch.
       */
      com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaBatch getBatch();
    }
    public static final class ChromaCalibration extends
        com.google.protobuf.GeneratedMessageLite<
            ChromaCalibration, ChromaCalibration.Builder> implements
        ChromaCalibrationOrBuilder {
      private ChromaCalibration() {
        dataJson_ = "";
        calColorSetName_ = "";
        calColorSetReferenceDataJson_ = "";
      }
      private int bitField0_;
      public static final int DATA_JSON_FIELD_NUMBER = 1;
      private java.lang.String dataJson_;
      /**
       * @return Whether the dataJson field is set.
       */
      @java.lang.Override
      public boolean hasDataJson() {
        return ((bitField0_ & 0x00000001) != 0);
      }
      /**
       * @return The dataJson.
       */
      @java.lang.Override
      public java.lang.String getDataJson() {
        return dataJson_;
      }
      /**
       * @return The bytes for dataJson.
       */
      @java.lang.Override
      public com.google.protobuf.ByteString
          getDataJsonBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(dataJson_);
      }
      /**
       * @param value The dataJson to set.
       */
      private void setDataJson(
          java.lang.String value) {
        value.getClass();
        bitField0_ |= 0x00000001;
        dataJson_ = value;
      }
      private void clearDataJson() {
        bitField0_ = (bitField0_ & ~0x00000001);
        dataJson_ = getDefaultInstance().getDataJson();
      }
      /**
       * @param value The bytes for dataJson to set.
       */
      private void setDataJsonBytes(
          com.google.protobuf.ByteString value) {
        dataJson_ = value.toStringUtf8();
        bitField0_ |= 0x00000001;
      }

      public static final int PRIORITY_FIELD_NUMBER = 2;
      private int priority_;
      /**
       * @return Whether the priority field is set.
       */
      @java.lang.Override
      public boolean hasPriority() {
        return ((bitField0_ & 0x00000002) != 0);
      }
      /**
       * @return The priority.
       */
      @java.lang.Override
      public int getPriority() {
        return priority_;
      }
      /**
       * @param value The priority to set.
       */
      private void setPriority(int value) {
        bitField0_ |= 0x00000002;
        priority_ = value;
      }
      private void clearPriority() {
        bitField0_ = (bitField0_ & ~0x00000002);
        priority_ = 0;
      }

      public static final int CAL_COLOR_SET_NAME_FIELD_NUMBER = 3;
      private java.lang.String calColorSetName_;
      /**
       * @return Whether the calColorSetName field is set.
       */
      @java.lang.Override
      public boolean hasCalColorSetName() {
        return ((bitField0_ & 0x00000004) != 0);
      }
      /**
       * @return The calColorSetName.
       */
      @java.lang.Override
      public java.lang.String getCalColorSetName() {
        return calColorSetName_;
      }
      /**
       * @return The bytes for calColorSetName.
       */
      @java.lang.Override
      public com.google.protobuf.ByteString
          getCalColorSetNameBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(calColorSetName_);
      }
      /**
       * @param value The calColorSetName to set.
       */
      private void setCalColorSetName(
          java.lang.String value) {
        value.getClass();
        bitField0_ |= 0x00000004;
        calColorSetName_ = value;
      }
      private void clearCalColorSetName() {
        bitField0_ = (bitField0_ & ~0x00000004);
        calColorSetName_ = getDefaultInstance().getCalColorSetName();
      }
      /**
       * @param value The bytes for calColorSetName to set.
       */
      private void setCalColorSetNameBytes(
          com.google.protobuf.ByteString value) {
        calColorSetName_ = value.toStringUtf8();
        bitField0_ |= 0x00000004;
      }

      public static final int CAL_COLOR_SET_REFERENCE_DATA_JSON_FIELD_NUMBER = 4;
      private java.lang.String calColorSetReferenceDataJson_;
      /**
       * @return Whether the calColorSetReferenceDataJson field is set.
       */
      @java.lang.Override
      public boolean hasCalColorSetReferenceDataJson() {
        return ((bitField0_ & 0x00000008) != 0);
      }
      /**
       * @return The calColorSetReferenceDataJson.
       */
      @java.lang.Override
      public java.lang.String getCalColorSetReferenceDataJson() {
        return calColorSetReferenceDataJson_;
      }
      /**
       * @return The bytes for calColorSetReferenceDataJson.
       */
      @java.lang.Override
      public com.google.protobuf.ByteString
          getCalColorSetReferenceDataJsonBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(calColorSetReferenceDataJson_);
      }
      /**
       * @param value The calColorSetReferenceDataJson to set.
       */
      private void setCalColorSetReferenceDataJson(
          java.lang.String value) {
        value.getClass();
        bitField0_ |= 0x00000008;
        calColorSetReferenceDataJson_ = value;
      }
      private void clearCalColorSetReferenceDataJson() {
        bitField0_ = (bitField0_ & ~0x00000008);
        calColorSetReferenceDataJson_ = getDefaultInstance().getCalColorSetReferenceDataJson();
      }
      /**
       * @param value The bytes for calColorSetReferenceDataJson to set.
       */
      private void setCalColorSetReferenceDataJsonBytes(
          com.google.protobuf.ByteString value) {
        calColorSetReferenceDataJson_ = value.toStringUtf8();
        bitField0_ |= 0x00000008;
      }

      public static final int BATCH_FIELD_NUMBER = 5;
      private com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaBatch batch_;
      /**
       * @return Whether the batch field is set.
       */
      @java.lang.Override
      public boolean hasBatch() {
        return ((bitField0_ & 0x00000010) != 0);
      }
      /**
       * @return The batch.
       */
      @java.lang.Override
      public com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaBatch getBatch() {
        return batch_ == null ? com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.getDefaultInstance() : batch_;
      }
      private void setBatch(com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaBatch value) {
        value.getClass();
      batch_ = value;
        bitField0_ |= 0x00000010;
        }
      @java.lang.SuppressWarnings({"ReferenceEquality"})
      private void mergeBatch(com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaBatch value) {
        value.getClass();
      if (batch_ != null &&
          batch_ != com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.getDefaultInstance()) {
        batch_ =
          com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.newBuilder(batch_).mergeFrom(value).buildPartial();
      } else {
        batch_ = value;
      }
        bitField0_ |= 0x00000010;
      }
      private void clearBatch() {  batch_ = null;
        bitField0_ = (bitField0_ & ~0x00000010);
      }

      @java.lang.Override
      protected final java.lang.Object dynamicMethod(
          com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
          java.lang.Object arg0, java.lang.Object arg1) {
        switch (method) {
          case NEW_MUTABLE_INSTANCE: {
            return new com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration();
          }
          case NEW_BUILDER: {
            return new com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder();
          }
          case BUILD_MESSAGE_INFO: {
              java.lang.Object[] objects = new java.lang.Object[] {
                "bitField0_",
                "dataJson_",
                "priority_",
                "calColorSetName_",
                "calColorSetReferenceDataJson_",
                "batch_",
              };
              // Encoded field layout read by the protobuf lite runtime.
              java.lang.String info =
                  "\u0001\u0005\u0000\u0001\u0001\u0005\u0005\u0000\u0000\u0000\u0001\u1008\u0000" +
                  "\u0002\u1004\u0001\u0003\u1008\u0002\u0004\u1008\u0003\u0005\u1009\u0004";
              return newMessageInfo(DEFAULT_INSTANCE, info, objects);
          }
          case GET_DEFAULT_INSTANCE: {
            return DEFAULT_INSTANCE;
          }
          case GET_PARSER: {
            com.google.protobuf.Parser<com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration> parser = PARSER;
            if (parser == null) {
              synchronized (com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.class) {
                parser = PARSER;
                if (parser == null) {
                  parser =
                      new DefaultInstanceBasedParser<com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration>(
                          DEFAULT_INSTANCE);
                  PARSER = parser;
                }
              }
            }
            return parser;
        }
        case GET_MEMOIZED_IS_INITIALIZED: {
          return (byte) 1;
        }
        case SET_MEMOIZED_IS_INITIALIZED: {
          return null;
        }
        }
        throw new UnsupportedOperationException();
      }


      private static final com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration DEFAULT_INSTANCE;
      static {
        ChromaCalibration defaultInstance = new ChromaCalibration();
        DEFAULT_INSTANCE = defaultInstance;
        com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
          ChromaCalibration.class, defaultInstance);
      }

      public static com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration getDefaultInstance() {
        return DEFAULT_INSTANCE;
      }

      private static volatile com.google.protobuf.Parser<com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration> PARSER;

      public static com.google.protobuf.Parser<com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration> parser() {
        return DEFAULT_INSTANCE.getParserForType();
      }

      public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
      }
      public static Builder newBuilder(ChromaCalibration prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
      }

      public static ChromaCalibration parseDelimitedFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
      }
      public static ChromaCalibration parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
      }
      public static ChromaCalibration parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
      }
      public static ChromaCalibration parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
      }
      public static ChromaCalibration parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
      }
      public static ChromaCalibration parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
      }
      public static ChromaCalibration parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
      }
      public static ChromaCalibration parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
      }
      public static ChromaCalibration parseFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
      }
      public static ChromaCalibration parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
      }
      public static ChromaCalibration parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
      }
      public static ChromaCalibration parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
      }

      public static final class Builder extends
          com.google.protobuf.GeneratedMessageLite.Builder<
            com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration, Builder> implements
          com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibrationOrBuilder {
        // Construct using com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.newBuilder()
        private Builder() {
          super(DEFAULT_INSTANCE);
        }


        /**
         * @return Whether the dataJson field is set.
         */
        @java.lang.Override
        public boolean hasDataJson() {
          return instance.hasDataJson();
        }
        /**
         * @return The dataJson.
         */
        @java.lang.Override
        public java.lang.String getDataJson() {
          return instance.getDataJson();
        }
        /**
         * @return The bytes for dataJson.
         */
        @java.lang.Override
        public com.google.protobuf.ByteString
            getDataJsonBytes() {
          return instance.getDataJsonBytes();
        }
        /**
         * @param value The dataJson to set.
         * @return This builder for chaining.
         */
        public Builder setDataJson(
            java.lang.String value) {
          copyOnWrite();
          instance.setDataJson(value);
          return this;
        }
        /**
         * @return This builder for chaining.
         */
        public Builder clearDataJson() {
          copyOnWrite();
          instance.clearDataJson();
          return this;
        }
        /**
         * @param value The bytes for dataJson to set.
         * @return This builder for chaining.
         */
        public Builder setDataJsonBytes(
            com.google.protobuf.ByteString value) {
          copyOnWrite();
          instance.setDataJsonBytes(value);
          return this;
        }

        /**
         * @return Whether the priority field is set.
         */
        @java.lang.Override
        public boolean hasPriority() {
          return instance.hasPriority();
        }
        /**
         * @return The priority.
         */
        @java.lang.Override
        public int getPriority() {
          return instance.getPriority();
        }
        /**
         * @param value The priority to set.
         * @return This builder for chaining.
         */
        public Builder setPriority(int value) {
          copyOnWrite();
          instance.setPriority(value);
          return this;
        }
        /**
         * @return This builder for chaining.
         */
        public Builder clearPriority() {
          copyOnWrite();
          instance.clearPriority();
          return this;
        }

        /**
         * @return Whether the calColorSetName field is set.
         */
        @java.lang.Override
        public boolean hasCalColorSetName() {
          return instance.hasCalColorSetName();
        }
        /**
         * @return The calColorSetName.
         */
        @java.lang.Override
        public java.lang.String getCalColorSetName() {
          return instance.getCalColorSetName();
        }
        /**
         * @return The bytes for calColorSetName.
         */
        @java.lang.Override
        public com.google.protobuf.ByteString
            getCalColorSetNameBytes() {
          return instance.getCalColorSetNameBytes();
        }
        /**
         * @param value The calColorSetName to set.
         * @return This builder for chaining.
         */
        public Builder setCalColorSetName(
            java.lang.String value) {
          copyOnWrite();
          instance.setCalColorSetName(value);
          return this;
        }
        /**
         * @return This builder for chaining.
         */
        public Builder clearCalColorSetName() {
          copyOnWrite();
          instance.clearCalColorSetName();
          return this;
        }
        /**
         * @param value The bytes for calColorSetName to set.
         * @return This builder for chaining.
         */
        public Builder setCalColorSetNameBytes(
            com.google.protobuf.ByteString value) {
          copyOnWrite();
          instance.setCalColorSetNameBytes(value);
          return this;
        }

        /**
         * @return Whether the calColorSetReferenceDataJson field is set.
         */
        @java.lang.Override
        public boolean hasCalColorSetReferenceDataJson() {
          return instance.hasCalColorSetReferenceDataJson();
        }
        /**
         * @return The calColorSetReferenceDataJson.
         */
        @java.lang.Override
        public java.lang.String getCalColorSetReferenceDataJson() {
          return instance.getCalColorSetReferenceDataJson();
        }
        /**
         * @return The bytes for calColorSetReferenceDataJson.
         */
        @java.lang.Override
        public com.google.protobuf.ByteString
            getCalColorSetReferenceDataJsonBytes() {
          return instance.getCalColorSetReferenceDataJsonBytes();
        }
        /**
         * @param value The calColorSetReferenceDataJson to set.
         * @return This builder for chaining.
         */
        public Builder setCalColorSetReferenceDataJson(
            java.lang.String value) {
          copyOnWrite();
          instance.setCalColorSetReferenceDataJson(value);
          return this;
        }
        /**
         * @return This builder for chaining.
         */
        public Builder clearCalColorSetReferenceDataJson() {
          copyOnWrite();
          instance.clearCalColorSetReferenceDataJson();
          return this;
        }
        /**
         * @param value The bytes for calColorSetReferenceDataJson to set.
         * @return This builder for chaining.
         */
        public Builder setCalColorSetReferenceDataJsonBytes(
            com.google.protobuf.ByteString value) {
          copyOnWrite();
          instance.setCalColorSetReferenceDataJsonBytes(value);
          return this;
        }

        /**
         * @return Whether the batch field is set.
         */
        @java.lang.Override
        public boolean hasBatch() {
          return instance.hasBatch();
        }
        /**
         * @return The batch.
         */
        @java.lang.Override
        public com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaBatch getBatch() {
          return instance.getBatch();
        }
        public Builder setBatch(
            com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaBatch value) {
          copyOnWrite();
          instance.setBatch(value);
          return this;
          }
        public Builder setBatch(
            com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.Builder builderForValue) {
          copyOnWrite();
          instance.setBatch(builderForValue.build());
          return this;
        }
        public Builder mergeBatch(com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaBatch value) {
          copyOnWrite();
          instance.mergeBatch(value);
          return this;
        }
        public Builder clearBatch() {  copyOnWrite();
          instance.clearBatch();
          return this;
        }
      }
    }
    public interface ChromaBatchOrBuilder extends
        com.google.protobuf.MessageLiteOrBuilder {

      /**
       * @return Whether the batchNumber field is set.
       */
      boolean hasBatchNumber();
      /**
       * @return The batchNumber.
       */
      int getBatchNumber();

      java.util.List<com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod> 
          getAdjustmentMethodsList();
      com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod getAdjustmentMethods(int index);
      int getAdjustmentMethodsCount();
    }
    public static final class ChromaBatch extends
        com.google.protobuf.GeneratedMessageLite<
            ChromaBatch, ChromaBatch.Builder> implements
        ChromaBatchOrBuilder {
      private ChromaBatch() {
        adjustmentMethods_ = emptyProtobufList();
      }
      private int bitField0_;
      public static final int BATCH_NUMBER_FIELD_NUMBER = 1;
      private int batchNumber_;
      /**
       * @return Whether the batchNumber field is set.
       */
      @java.lang.Override
      public boolean hasBatchNumber() {
        return ((bitField0_ & 0x00000001) != 0);
      }
      /**
       * @return The batchNumber.
       */
      @java.lang.Override
      public int getBatchNumber() {
        return batchNumber_;
      }
      /**
       * @param value The batchNumber to set.
       */
      private void setBatchNumber(int value) {
        bitField0_ |= 0x00000001;
        batchNumber_ = value;
      }
      private void clearBatchNumber() {
        bitField0_ = (bitField0_ & ~0x00000001);
        batchNumber_ = 0;
      }

      public static final int ADJUSTMENT_METHODS_FIELD_NUMBER = 2;
      private com.google.protobuf.Internal.ProtobufList<com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod> adjustmentMethods_;
      @java.lang.Override
      public java.util.List<com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod> getAdjustmentMethodsList() {
        return adjustmentMethods_;
      }
      public java.util.List<? extends com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethodOrBuilder> 
          getAdjustmentMethodsOrBuilderList() {
        return adjustmentMethods_;
      }
      @java.lang.Override
      public int getAdjustmentMethodsCount() {
        return adjustmentMethods_.size();
      }
      @java.lang.Override
      public com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod getAdjustmentMethods(int index) {
        return adjustmentMethods_.get(index);
      }
      public com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethodOrBuilder getAdjustmentMethodsOrBuilder(
          int index) {
        return adjustmentMethods_.get(index);
      }
      private void ensureAdjustmentMethodsIsMutable() {
        com.google.protobuf.Internal.ProtobufList<com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod> tmp = adjustmentMethods_;
        if (!tmp.isModifiable()) {
          adjustmentMethods_ =
              com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
         }
      }

      private void setAdjustmentMethods(
          int index, com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod value) {
        value.getClass();
        ensureAdjustmentMethodsIsMutable();
        adjustmentMethods_.set(index, value);
      }
      private void addAdjustmentMethods(com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod value) {
        value.getClass();
        ensureAdjustmentMethodsIsMutable();
        adjustmentMethods_.add(value);
      }
      private void addAdjustmentMethods(
          int index, com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod value) {
        value.getClass();
        ensureAdjustmentMethodsIsMutable();
        adjustmentMethods_.add(index, value);
      }
      private void addAllAdjustmentMethods(
          java.lang.Iterable<? extends com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod> values) {
        ensureAdjustmentMethodsIsMutable();
        com.google.protobuf.AbstractMessageLite.addAll(
            values, adjustmentMethods_);
      }
      private void clearAdjustmentMethods() {
        adjustmentMethods_ = emptyProtobufList();
      }
      private void removeAdjustmentMethods(int index) {
        ensureAdjustmentMethodsIsMutable();
        adjustmentMethods_.remove(index);
      }

      @java.lang.Override
      protected final java.lang.Object dynamicMethod(
          com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
          java.lang.Object arg0, java.lang.Object arg1) {
        switch (method) {
          case NEW_MUTABLE_INSTANCE: {
            return new com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaBatch();
          }
          case NEW_BUILDER: {
            return new com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.Builder();
          }
          case BUILD_MESSAGE_INFO: {
              java.lang.Object[] objects = new java.lang.Object[] {
                "bitField0_",
                "batchNumber_",
                "adjustmentMethods_",
                com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.class,
              };
              // Encoded field layout read by the protobuf lite runtime.
              java.lang.String info =
                  "\u0001\u0002\u0000\u0001\u0001\u0002\u0002\u0000\u0001\u0000\u0001\u1004\u0000" +
                  "\u0002\u001b";
              return newMessageInfo(DEFAULT_INSTANCE, info, objects);
          }
          case GET_DEFAULT_INSTANCE: {
            return DEFAULT_INSTANCE;
          }
          case GET_PARSER: {
            com.google.protobuf.Parser<com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaBatch> parser = PARSER;
            if (parser == null) {
              synchronized (com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.class) {
                parser = PARSER;
                if (parser == null) {
                  parser =
                      new DefaultInstanceBasedParser<com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaBatch>(
                          DEFAULT_INSTANCE);
                  PARSER = parser;
                }
              }
            }
            return parser;
        }
        case GET_MEMOIZED_IS_INITIALIZED: {
          return (byte) 1;
        }
        case SET_MEMOIZED_IS_INITIALIZED: {
          return null;
        }
        }
        throw new UnsupportedOperationException();
      }


      private static final com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaBatch DEFAULT_INSTANCE;
      static {
        ChromaBatch defaultInstance = new ChromaBatch();
        DEFAULT_INSTANCE = defaultInstance;
        com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
          ChromaBatch.class, defaultInstance);
      }

      public static com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaBatch getDefaultInstance() {
        return DEFAULT_INSTANCE;
      }

      private static volatile com.google.protobuf.Parser<com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaBatch> PARSER;

      public static com.google.protobuf.Parser<com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaBatch> parser() {
        return DEFAULT_INSTANCE.getParserForType();
      }

      public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
      }
      public static Builder newBuilder(ChromaBatch prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
      }

      public static ChromaBatch parseDelimitedFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
      }
      public static ChromaBatch parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
      }
      public static ChromaBatch parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
      }
      public static ChromaBatch parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
      }
      public static ChromaBatch parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
      }
      public static ChromaBatch parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
      }
      public static ChromaBatch parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
      }
      public static ChromaBatch parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
      }
      public static ChromaBatch parseFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
      }
      public static ChromaBatch parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
      }
      public static ChromaBatch parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
      }
      public static ChromaBatch parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
      }

      public static final class Builder extends
          com.google.protobuf.GeneratedMessageLite.Builder<
            com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaBatch, Builder> implements
          com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaBatchOrBuilder {
        // Construct using com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaBatch.newBuilder()
        private Builder() {
          super(DEFAULT_INSTANCE);
        }


        /**
         * @return Whether the batchNumber field is set.
         */
        @java.lang.Override
        public boolean hasBatchNumber() {
          return instance.hasBatchNumber();
        }
        /**
         * @return The batchNumber.
         */
        @java.lang.Override
        public int getBatchNumber() {
          return instance.getBatchNumber();
        }
        /**
         * @param value The batchNumber to set.
         * @return This builder for chaining.
         */
        public Builder setBatchNumber(int value) {
          copyOnWrite();
          instance.setBatchNumber(value);
          return this;
        }
        /**
         * @return This builder for chaining.
         */
        public Builder clearBatchNumber() {
          copyOnWrite();
          instance.clearBatchNumber();
          return this;
        }

        @java.lang.Override
        public java.util.List<com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod> getAdjustmentMethodsList() {
          return java.util.Collections.unmodifiableList(
              instance.getAdjustmentMethodsList());
        }
        @java.lang.Override
        public int getAdjustmentMethodsCount() {
          return instance.getAdjustmentMethodsCount();
        }
        @java.lang.Override
        public com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod getAdjustmentMethods(int index) {
          return instance.getAdjustmentMethods(index);
        }
        public Builder setAdjustmentMethods(
            int index, com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod value) {
          copyOnWrite();
          instance.setAdjustmentMethods(index, value);
          return this;
        }
        public Builder setAdjustmentMethods(
            int index, com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder builderForValue) {
          copyOnWrite();
          instance.setAdjustmentMethods(index,
            builderForValue.build());
          return this;
        }
        public Builder addAdjustmentMethods(com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod value) {
          copyOnWrite();
          instance.addAdjustmentMethods(value);
          return this;
        }
        public Builder addAdjustmentMethods(
            int index, com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod value) {
          copyOnWrite();
          instance.addAdjustmentMethods(index, value);
          return this;
        }
        public Builder addAdjustmentMethods(
            com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder builderForValue) {
          copyOnWrite();
          instance.addAdjustmentMethods(builderForValue.build());
          return this;
        }
        public Builder addAdjustmentMethods(
            int index, com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder builderForValue) {
          copyOnWrite();
          instance.addAdjustmentMethods(index,
            builderForValue.build());
          return this;
        }
        public Builder addAllAdjustmentMethods(
            java.lang.Iterable<? extends com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod> values) {
          copyOnWrite();
          instance.addAllAdjustmentMethods(values);
          return this;
        }
        public Builder clearAdjustmentMethods() {
          copyOnWrite();
          instance.clearAdjustmentMethods();
          return this;
        }
        public Builder removeAdjustmentMethods(int index) {
          copyOnWrite();
          instance.removeAdjustmentMethods(index);
          return this;
        }
      }
    }
    public interface AdjustmentMethodOrBuilder extends
        com.google.protobuf.MessageLiteOrBuilder {

      /**
       * @return Whether the adjustmentMethodData field is set.
       */
      boolean hasAdjustmentMethodData();
      /**
       * @return The adjustmentMethodData.
       */
      java.lang.String getAdjustmentMethodData();
      /**
       * @return The bytes for adjustmentMethodData.
       */
      com.google.protobuf.ByteString
          getAdjustmentMethodDataBytes();

      /**
       * @return Whether the adjustmentMethodType field is set.
       */
      boolean hasAdjustmentMethodType();
      /**
       * @return The adjustmentMethodType.
       */
      java.lang.String getAdjustmentMethodType();
      /**
       * @return The bytes for adjustmentMethodType.
       */
      com.google.protobuf.ByteString
          getAdjustmentMethodTypeBytes();

      /**
       * @return Whether the physicalTextureType field is set.
       */
      boolean hasPhysicalTextureType();
      /**
       * @return The physicalTextureType.
       */
      java.lang.String getPhysicalTextureType();
      /**
       * @return The bytes for physicalTextureType.
       */
      com.google.protobuf.ByteString
          getPhysicalTextureTypeBytes();

      /**
       * @return Whether the priority field is set.
       */
      boolean hasPriority();
      /**
       * @return The priority.
       */
      int getPriority();

      /**
       * @return Whether the desc field is set.
       */
      boolean hasDesc();
      /**
       * @return The desc.
       */
      java.lang.String getDesc();
      /**
       * @return The bytes for desc.
       */
      com.google.protobuf.ByteString
          getDescBytes();
    }
    public static final class AdjustmentMethod extends
        com.google.protobuf.GeneratedMessageLite<
            AdjustmentMethod, AdjustmentMethod.Builder> implements
        AdjustmentMethodOrBuilder {
      private AdjustmentMethod() {
        adjustmentMethodData_ = "";
        adjustmentMethodType_ = "";
        physicalTextureType_ = "";
        desc_ = "";
      }
      private int bitField0_;
      public static final int ADJUSTMENT_METHOD_DATA_FIELD_NUMBER = 1;
      private java.lang.String adjustmentMethodData_;
      /**
       * @return Whether the adjustmentMethodData field is set.
       */
      @java.lang.Override
      public boolean hasAdjustmentMethodData() {
        return ((bitField0_ & 0x00000001) != 0);
      }
      /**
       * @return The adjustmentMethodData.
       */
      @java.lang.Override
      public java.lang.String getAdjustmentMethodData() {
        return adjustmentMethodData_;
      }
      /**
       * @return The bytes for adjustmentMethodData.
       */
      @java.lang.Override
      public com.google.protobuf.ByteString
          getAdjustmentMethodDataBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(adjustmentMethodData_);
      }
      /**
       * @param value The adjustmentMethodData to set.
       */
      private void setAdjustmentMethodData(
          java.lang.String value) {
        value.getClass();
        bitField0_ |= 0x00000001;
        adjustmentMethodData_ = value;
      }
      private void clearAdjustmentMethodData() {
        bitField0_ = (bitField0_ & ~0x00000001);
        adjustmentMethodData_ = getDefaultInstance().getAdjustmentMethodData();
      }
      /**
       * @param value The bytes for adjustmentMethodData to set.
       */
      private void setAdjustmentMethodDataBytes(
          com.google.protobuf.ByteString value) {
        adjustmentMethodData_ = value.toStringUtf8();
        bitField0_ |= 0x00000001;
      }

      public static final int ADJUSTMENT_METHOD_TYPE_FIELD_NUMBER = 2;
      private java.lang.String adjustmentMethodType_;
      /**
       * @return Whether the adjustmentMethodType field is set.
       */
      @java.lang.Override
      public boolean hasAdjustmentMethodType() {
        return ((bitField0_ & 0x00000002) != 0);
      }
      /**
       * @return The adjustmentMethodType.
       */
      @java.lang.Override
      public java.lang.String getAdjustmentMethodType() {
        return adjustmentMethodType_;
      }
      /**
       * @return The bytes for adjustmentMethodType.
       */
      @java.lang.Override
      public com.google.protobuf.ByteString
          getAdjustmentMethodTypeBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(adjustmentMethodType_);
      }
      /**
       * @param value The adjustmentMethodType to set.
       */
      private void setAdjustmentMethodType(
          java.lang.String value) {
        value.getClass();
        bitField0_ |= 0x00000002;
        adjustmentMethodType_ = value;
      }
      private void clearAdjustmentMethodType() {
        bitField0_ = (bitField0_ & ~0x00000002);
        adjustmentMethodType_ = getDefaultInstance().getAdjustmentMethodType();
      }
      /**
       * @param value The bytes for adjustmentMethodType to set.
       */
      private void setAdjustmentMethodTypeBytes(
          com.google.protobuf.ByteString value) {
        adjustmentMethodType_ = value.toStringUtf8();
        bitField0_ |= 0x00000002;
      }

      public static final int PHYSICAL_TEXTURE_TYPE_FIELD_NUMBER = 3;
      private java.lang.String physicalTextureType_;
      /**
       * @return Whether the physicalTextureType field is set.
       */
      @java.lang.Override
      public boolean hasPhysicalTextureType() {
        return ((bitField0_ & 0x00000004) != 0);
      }
      /**
       * @return The physicalTextureType.
       */
      @java.lang.Override
      public java.lang.String getPhysicalTextureType() {
        return physicalTextureType_;
      }
      /**
       * @return The bytes for physicalTextureType.
       */
      @java.lang.Override
      public com.google.protobuf.ByteString
          getPhysicalTextureTypeBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(physicalTextureType_);
      }
      /**
       * @param value The physicalTextureType to set.
       */
      private void setPhysicalTextureType(
          java.lang.String value) {
        value.getClass();
        bitField0_ |= 0x00000004;
        physicalTextureType_ = value;
      }
      private void clearPhysicalTextureType() {
        bitField0_ = (bitField0_ & ~0x00000004);
        physicalTextureType_ = getDefaultInstance().getPhysicalTextureType();
      }
      /**
       * @param value The bytes for physicalTextureType to set.
       */
      private void setPhysicalTextureTypeBytes(
          com.google.protobuf.ByteString value) {
        physicalTextureType_ = value.toStringUtf8();
        bitField0_ |= 0x00000004;
      }

      public static final int PRIORITY_FIELD_NUMBER = 4;
      private int priority_;
      /**
       * @return Whether the priority field is set.
       */
      @java.lang.Override
      public boolean hasPriority() {
        return ((bitField0_ & 0x00000008) != 0);
      }
      /**
       * @return The priority.
       */
      @java.lang.Override
      public int getPriority() {
        return priority_;
      }
      /**
       * @param value The priority to set.
       */
      private void setPriority(int value) {
        bitField0_ |= 0x00000008;
        priority_ = value;
      }
      private void clearPriority() {
        bitField0_ = (bitField0_ & ~0x00000008);
        priority_ = 0;
      }

      public static final int DESC_FIELD_NUMBER = 5;
      private java.lang.String desc_;
      /**
       * @return Whether the desc field is set.
       */
      @java.lang.Override
      public boolean hasDesc() {
        return ((bitField0_ & 0x00000010) != 0);
      }
      /**
       * @return The desc.
       */
      @java.lang.Override
      public java.lang.String getDesc() {
        return desc_;
      }
      /**
       * @return The bytes for desc.
       */
      @java.lang.Override
      public com.google.protobuf.ByteString
          getDescBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(desc_);
      }
      /**
       * @param value The desc to set.
       */
      private void setDesc(
          java.lang.String value) {
        value.getClass();
        bitField0_ |= 0x00000010;
        desc_ = value;
      }
      private void clearDesc() {
        bitField0_ = (bitField0_ & ~0x00000010);
        desc_ = getDefaultInstance().getDesc();
      }
      /**
       * @param value The bytes for desc to set.
       */
      private void setDescBytes(
          com.google.protobuf.ByteString value) {
        desc_ = value.toStringUtf8();
        bitField0_ |= 0x00000010;
      }

      @java.lang.Override
      protected final java.lang.Object dynamicMethod(
          com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
          java.lang.Object arg0, java.lang.Object arg1) {
        switch (method) {
          case NEW_MUTABLE_INSTANCE: {
            return new com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod();
          }
          case NEW_BUILDER: {
            return new com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.Builder();
          }
          case BUILD_MESSAGE_INFO: {
              java.lang.Object[] objects = new java.lang.Object[] {
                "bitField0_",
                "adjustmentMethodData_",
                "adjustmentMethodType_",
                "physicalTextureType_",
                "priority_",
                "desc_",
              };
              // Encoded field layout read by the protobuf lite runtime.
              java.lang.String info =
                  "\u0001\u0005\u0000\u0001\u0001\u0005\u0005\u0000\u0000\u0000\u0001\u1008\u0000" +
                  "\u0002\u1008\u0001\u0003\u1008\u0002\u0004\u1004\u0003\u0005\u1008\u0004";
              return newMessageInfo(DEFAULT_INSTANCE, info, objects);
          }
          case GET_DEFAULT_INSTANCE: {
            return DEFAULT_INSTANCE;
          }
          case GET_PARSER: {
            com.google.protobuf.Parser<com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod> parser = PARSER;
            if (parser == null) {
              synchronized (com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.class) {
                parser = PARSER;
                if (parser == null) {
                  parser =
                      new DefaultInstanceBasedParser<com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod>(
                          DEFAULT_INSTANCE);
                  PARSER = parser;
                }
              }
            }
            return parser;
        }
        case GET_MEMOIZED_IS_INITIALIZED: {
          return (byte) 1;
        }
        case SET_MEMOIZED_IS_INITIALIZED: {
          return null;
        }
        }
        throw new UnsupportedOperationException();
      }


      private static final com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod DEFAULT_INSTANCE;
      static {
        AdjustmentMethod defaultInstance = new AdjustmentMethod();
        DEFAULT_INSTANCE = defaultInstance;
        com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
          AdjustmentMethod.class, defaultInstance);
      }

      public static com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod getDefaultInstance() {
        return DEFAULT_INSTANCE;
      }

      private static volatile com.google.protobuf.Parser<com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod> PARSER;

      public static com.google.protobuf.Parser<com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod> parser() {
        return DEFAULT_INSTANCE.getParserForType();
      }

      public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
      }
      public static Builder newBuilder(AdjustmentMethod prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
      }

      public static AdjustmentMethod parseDelimitedFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
      }
      public static AdjustmentMethod parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
      }
      public static AdjustmentMethod parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
      }
      public static AdjustmentMethod parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
      }
      public static AdjustmentMethod parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
      }
      public static AdjustmentMethod parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
      }
      public static AdjustmentMethod parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
      }
      public static AdjustmentMethod parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
      }
      public static AdjustmentMethod parseFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
      }
      public static AdjustmentMethod parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
      }
      public static AdjustmentMethod parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
      }
      public static AdjustmentMethod parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
      }

      public static final class Builder extends
          com.google.protobuf.GeneratedMessageLite.Builder<
            com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod, Builder> implements
          com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethodOrBuilder {
        // Construct using com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.newBuilder()
        private Builder() {
          super(DEFAULT_INSTANCE);
        }


        /**
         * @return Whether the adjustmentMethodData field is set.
         */
        @java.lang.Override
        public boolean hasAdjustmentMethodData() {
          return instance.hasAdjustmentMethodData();
        }
        /**
         * @return The adjustmentMethodData.
         */
        @java.lang.Override
        public java.lang.String getAdjustmentMethodData() {
          return instance.getAdjustmentMethodData();
        }
        /**
         * @return The bytes for adjustmentMethodData.
         */
        @java.lang.Override
        public com.google.protobuf.ByteString
            getAdjustmentMethodDataBytes() {
          return instance.getAdjustmentMethodDataBytes();
        }
        /**
         * @param value The adjustmentMethodData to set.
         * @return This builder for chaining.
         */
        public Builder setAdjustmentMethodData(
            java.lang.String value) {
          copyOnWrite();
          instance.setAdjustmentMethodData(value);
          return this;
        }
        /**
         * @return This builder for chaining.
         */
        public Builder clearAdjustmentMethodData() {
          copyOnWrite();
          instance.clearAdjustmentMethodData();
          return this;
        }
        /**
         * @param value The bytes for adjustmentMethodData to set.
         * @return This builder for chaining.
         */
        public Builder setAdjustmentMethodDataBytes(
            com.google.protobuf.ByteString value) {
          copyOnWrite();
          instance.setAdjustmentMethodDataBytes(value);
          return this;
        }

        /**
         * @return Whether the adjustmentMethodType field is set.
         */
        @java.lang.Override
        public boolean hasAdjustmentMethodType() {
          return instance.hasAdjustmentMethodType();
        }
        /**
         * @return The adjustmentMethodType.
         */
        @java.lang.Override
        public java.lang.String getAdjustmentMethodType() {
          return instance.getAdjustmentMethodType();
        }
        /**
         * @return The bytes for adjustmentMethodType.
         */
        @java.lang.Override
        public com.google.protobuf.ByteString
            getAdjustmentMethodTypeBytes() {
          return instance.getAdjustmentMethodTypeBytes();
        }
        /**
         * @param value The adjustmentMethodType to set.
         * @return This builder for chaining.
         */
        public Builder setAdjustmentMethodType(
            java.lang.String value) {
          copyOnWrite();
          instance.setAdjustmentMethodType(value);
          return this;
        }
        /**
         * @return This builder for chaining.
         */
        public Builder clearAdjustmentMethodType() {
          copyOnWrite();
          instance.clearAdjustmentMethodType();
          return this;
        }
        /**
         * @param value The bytes for adjustmentMethodType to set.
         * @return This builder for chaining.
         */
        public Builder setAdjustmentMethodTypeBytes(
            com.google.protobuf.ByteString value) {
          copyOnWrite();
          instance.setAdjustmentMethodTypeBytes(value);
          return this;
        }

        /**
         * @return Whether the physicalTextureType field is set.
         */
        @java.lang.Override
        public boolean hasPhysicalTextureType() {
          return instance.hasPhysicalTextureType();
        }
        /**
         * @return The physicalTextureType.
         */
        @java.lang.Override
        public java.lang.String getPhysicalTextureType() {
          return instance.getPhysicalTextureType();
        }
        /**
         * @return The bytes for physicalTextureType.
         */
        @java.lang.Override
        public com.google.protobuf.ByteString
            getPhysicalTextureTypeBytes() {
          return instance.getPhysicalTextureTypeBytes();
        }
        /**
         * @param value The physicalTextureType to set.
         * @return This builder for chaining.
         */
        public Builder setPhysicalTextureType(
            java.lang.String value) {
          copyOnWrite();
          instance.setPhysicalTextureType(value);
          return this;
        }
        /**
         * @return This builder for chaining.
         */
        public Builder clearPhysicalTextureType() {
          copyOnWrite();
          instance.clearPhysicalTextureType();
          return this;
        }
        /**
         * @param value The bytes for physicalTextureType to set.
         * @return This builder for chaining.
         */
        public Builder setPhysicalTextureTypeBytes(
            com.google.protobuf.ByteString value) {
          copyOnWrite();
          instance.setPhysicalTextureTypeBytes(value);
          return this;
        }

        /**
         * @return Whether the priority field is set.
         */
        @java.lang.Override
        public boolean hasPriority() {
          return instance.hasPriority();
        }
        /**
         * @return The priority.
         */
        @java.lang.Override
        public int getPriority() {
          return instance.getPriority();
        }
        /**
         * @param value The priority to set.
         * @return This builder for chaining.
         */
        public Builder setPriority(int value) {
          copyOnWrite();
          instance.setPriority(value);
          return this;
        }
        /**
         * @return This builder for chaining.
         */
        public Builder clearPriority() {
          copyOnWrite();
          instance.clearPriority();
          return this;
        }

        /**
         * @return Whether the desc field is set.
         */
        @java.lang.Override
        public boolean hasDesc() {
          return instance.hasDesc();
        }
        /**
         * @return The desc.
         */
        @java.lang.Override
        public java.lang.String getDesc() {
          return instance.getDesc();
        }
        /**
         * @return The bytes for desc.
         */
        @java.lang.Override
        public com.google.protobuf.ByteString
            getDescBytes() {
          return instance.getDescBytes();
        }
        /**
         * @param value The desc to set.
         * @return This builder for chaining.
         */
        public Builder setDesc(
            java.lang.String value) {
          copyOnWrite();
          instance.setDesc(value);
          return this;
        }
        /**
         * @return This builder for chaining.
         */
        public Builder clearDesc() {
          copyOnWrite();
          instance.clearDesc();
          return this;
        }
        /**
         * @param value The bytes for desc to set.
         * @return This builder for chaining.
         */
        public Builder setDescBytes(
            com.google.protobuf.ByteString value) {
          copyOnWrite();
          instance.setDescBytes(value);
          return this;
        }
      }
    }

    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice, Builder> implements
        com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDeviceOrBuilder {
      // Construct using com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.newBuilder()
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      /**
       * @return Whether the serial field is set.
       */
      @java.lang.Override
      public boolean hasSerial() {
        return instance.hasSerial();
      }
      /**
       * @return The serial.
       */
      @java.lang.Override
      public java.lang.String getSerial() {
        return instance.getSerial();
      }
      /**
       * @return The bytes for serial.
       */
      @java.lang.Override
      public com.google.protobuf.ByteString
          getSerialBytes() {
        return instance.getSerialBytes();
      }
      /**
       * @param value The serial to set.
       * @return This builder for chaining.
       */
      public Builder setSerial(
          java.lang.String value) {
        copyOnWrite();
        instance.setSerial(value);
        return this;
      }
      /**
       * @return This builder for chaining.
       */
      public Builder clearSerial() {
        copyOnWrite();
        instance.clearSerial();
        return this;
      }
      /**
       * @param value The bytes for serial to set.
       * @return This builder for chaining.
       */
      public Builder setSerialBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setSerialBytes(value);
        return this;
      }

      /**
       * @return Whether the chromaModel field is set.
       */
      @java.lang.Override
      public boolean hasChromaModel() {
        return instance.hasChromaModel();
      }
      /**
       * @return The chromaModel.
       */
      @java.lang.Override
      public java.lang.String getChromaModel() {
        return instance.getChromaModel();
      }
      /**
       * @return The bytes for chromaModel.
       */
      @java.lang.Override
      public com.google.protobuf.ByteString
          getChromaModelBytes() {
        return instance.getChromaModelBytes();
      }
      /**
       * @param value The chromaModel to set.
       * @return This builder for chaining.
       */
      public Builder setChromaModel(
          java.lang.String value) {
        copyOnWrite();
        instance.setChromaModel(value);
        return this;
      }
      /**
       * @return This builder for chaining.
       */
      public Builder clearChromaModel() {
        copyOnWrite();
        instance.clearChromaModel();
        return this;
      }
      /**
       * @param value The bytes for chromaModel to set.
       * @return This builder for chaining.
       */
      public Builder setChromaModelBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setChromaModelBytes(value);
        return this;
      }

      /**
       * @return Whether the updatedAt field is set.
       */
      @java.lang.Override
      public boolean hasUpdatedAt() {
        return instance.hasUpdatedAt();
      }
      /**
       * @return The updatedAt.
       */
      @java.lang.Override
      public int getUpdatedAt() {
        return instance.getUpdatedAt();
      }
      /**
       * @param value The updatedAt to set.
       * @return This builder for chaining.
       */
      public Builder setUpdatedAt(int value) {
        copyOnWrite();
        instance.setUpdatedAt(value);
        return this;
      }
      /**
       * @return This builder for chaining.
       */
      public Builder clearUpdatedAt() {
        copyOnWrite();
        instance.clearUpdatedAt();
        return this;
      }

      @java.lang.Override
      public java.util.List<com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration> getCalibrationsList() {
        return java.util.Collections.unmodifiableList(
            instance.getCalibrationsList());
      }
      @java.lang.Override
      public int getCalibrationsCount() {
        return instance.getCalibrationsCount();
      }
      @java.lang.Override
      public com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration getCalibrations(int index) {
        return instance.getCalibrations(index);
      }
      public Builder setCalibrations(
          int index, com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration value) {
        copyOnWrite();
        instance.setCalibrations(index, value);
        return this;
      }
      public Builder setCalibrations(
          int index, com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder builderForValue) {
        copyOnWrite();
        instance.setCalibrations(index,
          builderForValue.build());
        return this;
      }
      public Builder addCalibrations(com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration value) {
        copyOnWrite();
        instance.addCalibrations(value);
        return this;
      }
      public Builder addCalibrations(
          int index, com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration value) {
        copyOnWrite();
        instance.addCalibrations(index, value);
        return this;
      }
      public Builder addCalibrations(
          com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder builderForValue) {
        copyOnWrite();
        instance.addCalibrations(builderForValue.build());
        return this;
      }
      public Builder addCalibrations(
          int index, com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.Builder builderForValue) {
        copyOnWrite();
        instance.addCalibrations(index,
          builderForValue.build());
        return this;
      }
      public Builder addAllCalibrations(
          java.lang.Iterable<? extends com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration> values) {
        copyOnWrite();
        instance.addAllCalibrations(values);
        return this;
      }
      public Builder clearCalibrations() {
        copyOnWrite();
        instance.clearCalibrations();
        return this;
      }
      public Builder removeCalibrations(int index) {
        copyOnWrite();
        instance.removeCalibrations(index);
        return this;
      }
    }

  }

}
