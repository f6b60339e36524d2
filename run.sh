#!/bin/bash
# Starts iDroid Control: BlueCove's emulated Bluetooth world (EmuServer on
# localhost), the robot stand-in from stubs/ and the phone window (MicroEmulator).
# Builds first when needed. Closing the phone window ends the other two.
# Lines typed here go to the robot stand-in ("4 4 31" sets its temperature).
cd "$(dirname "$0")" || exit 1
if [ ! -f target/classpath.txt ] || [ -n "$(find pom.xml src stubs -newer target/IdroidControl.jar 2>/dev/null)" ]; then
  mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt || exit 1
fi
CP=$(cat target/classpath.txt)
ROBOT_ADDRESS=${ROBOT_ADDRESS:-0B1D201D0001}

java -cp "$CP" com.intel.bluetooth.emu.EmuServer &
PIDS=$!
trap 'kill $PIDS 2>/dev/null' EXIT
sleep 2
java -Dbluecove.stack=emulator -Dbluecove.deviceAddress="$ROBOT_ADDRESS" \
     -cp "$CP:target/test-classes" robot.RobotStandIn <&0 &
PIDS="$PIDS $!"
sleep 1
java -Dbluecove.stack=emulator -cp "$CP" org.microemu.app.Main \
     --appclasspath target/IdroidControl.jar \
     --propertiesjad target/IdroidControl.jad midlet.IdroidControlMIDlet
